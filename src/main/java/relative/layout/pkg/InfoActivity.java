/*
 * Shows a list of apps read from a remote XML feed. onCreate checks connectivity, parses the feed
 * with a SAX reader driven by RSSHandler and hands the resulting ApplObject list to ApplAdapter.
 * RSSHandler sets in_* flags on opening tags and clears them on closing tags, routing character
 * data into the ApplObject being built and adding it to its list when its app element closes.
 * ApplAdapter fills each row from an ApplObject, downloading its icon, and tapping a row opens
 * that row's link text in a browser.
 */
package relative.layout.pkg;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class InfoActivity extends ListActivity  {
	/**
	 * When true, getView skips filling rows and returns convertView as given.
	 */
	public boolean pause = false;
	
	public TableLayout lay;
	public TableRow tr;
	public ImageView img;
	public TextView name;
	public TextView info;
	public TextView link;
	public LinearLayout layout_hor;
	public LinearLayout layout_ver;
	
	String FILENAME ="XML";
	
	/**
	 * Returns true for any active connected network; the roaming branch also returns true, so
	 * roaming does not change the result.
	 */
	private boolean haveInternet() {
		ConnectivityManager mgr =(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		
		NetworkInfo info = mgr.getActiveNetworkInfo();
		if( ( info == null) || (! info.isConnected() ) ){
			return false;
		}
		if(info.isRoaming()) {
			return true;
		}
		return true;		
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if(this.haveInternet()){
	    	try{
		    	URL url = new URL("http://appfeed.example/app.xml");
		         SAXParserFactory spf = SAXParserFactory.newInstance();
		         // Namespace awareness makes the parser fill in localName, which RSSHandler
		         // compares against tag names.
		         spf.setNamespaceAware(true);
		         SAXParser sp = spf.newSAXParser();
		         XMLReader xr = sp.getXMLReader();
		         // do not resolve external entities from the remote feed
		         try {
		        	 xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        	 xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		         } catch (SAXException e) {
		        	 // feature not supported by this parser
		         }
		         RSSHandler Handler = new RSSHandler();
		         xr.setContentHandler(Handler);
		
		        try {
		
		        	// Parsing completes before the list is built; IOException from opening or
		        	// reading the stream gets its own toast, other failures fall to the outer
		        	// catch.
		        	xr.parse(new InputSource(url.openStream()));
		
		        	ArrayList<ApplObject> apps = Handler.getParsedData();
		        	// R.layout.lin is passed as the row resource, and getView inflates the same
		        	// layout itself.
		        	setListAdapter(new ApplAdapter(this, R.layout.lin, apps));
		
		        	final ListView lv = this.getListView();
		        	int cnt = lv.getChildCount();
		            // Even-indexed child views (0, 2, 4 and so on) get the fixed background color.
		            for (int i = 0; i < cnt; i++) {
		            	if(i%2==0){
		            		lv.getChildAt(i).setBackgroundColor(0xaaaaaaaa);
		            	}
		            }
		
		            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		              @Override
		              public void onItemClick(AdapterView<?> parent, View view,
		                  int position, long id) {
		            	  LinearLayout ll = (LinearLayout)view;
		            	  // Relies on the row layout: the second child of the root LinearLayout is
		            	  // a LinearLayout whose fourth child is the link TextView, which getView
		            	  // fills with o.url.
		            	  TextView tv = (TextView)(((LinearLayout)(ll.getChildAt(1))).getChildAt(3));//  child 3 is the link...
		                 String link = (String) tv.getText();
		                 Uri uriurl = Uri.parse(link);
		                 
		                 // Connectivity is checked again at tap time, since it may have changed
		                 // since the list loaded.
		                 if(haveInternet())
		                 {
		                	Intent launchBrowser = new Intent(Intent.ACTION_VIEW).setData(uriurl);
		    		 		startActivity(launchBrowser); 
		                 }else{
		                	 Toast toast = Toast.makeText(parent.getContext(), "This Page Requires Internet Connection", Toast.LENGTH_LONG);
		                	 toast.show();
		                 }
		              }
		            });
		        } catch (IOException e1) {
					Toast toast = Toast.makeText(this, "RSS Feed not available", Toast.LENGTH_SHORT);
		        	toast.show();
		        }
        

        }catch(Exception e){
			Toast toast = Toast.makeText(this, "RSS Feed not available", Toast.LENGTH_SHORT);
        	toast.show();
		}
		}else{
			 Toast toast = Toast.makeText(this, "This Page Requires Internet Connection", Toast.LENGTH_LONG);
        	toast.show();
        }
    }
    @Override
    public void onDestroy(){
    	super.onDestroy();
    }
    
    
    
  /**
   * Keeps its own reference to the list given to the superclass and fills rows from it by
   * position.
   */
  private class ApplAdapter extends ArrayAdapter<ApplObject> {
      private ArrayList<ApplObject> items;
      public ApplAdapter(Context context, int textViewResourceId, ArrayList<ApplObject> items) {
              super(context, textViewResourceId, items);
              this.items = items;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
              View v = convertView;
              if(!pause){
            	  // Reuses the recycled row when given one and inflates a new one only when
            	  // convertView is null.
            	  if (v == null) {
                      LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                      v = vi.inflate(R.layout.lin, null);
              }
                  ApplObject o = items.get(position);
                  if (o != null) {
                	  	ImageView imv = (ImageView)v.findViewById(R.id.ImageV);
                      try {
 						// The icon is downloaded on each getView call from o.icon; a malformed or
 						// unreachable URL leaves the ImageView unchanged.
 						URL ImageUrl = new URL(o.icon);
 						
 						InputStream  is =(InputStream)ImageUrl.getContent();
 						Drawable d = Drawable.createFromStream(is, "xml source");
 						is.close();
 						imv.setImageDrawable(d);
 					} catch (MalformedURLException e) {
 						e.printStackTrace();
 					} catch (IOException e) {
 						e.printStackTrace();
 					}
                          
                          
                      TextView name = (TextView)v.findViewById(R.id.name);
                      name.setText(o.name);
                      
                        TextView info = (TextView)v.findViewById(R.id.info);
                        info.setText(o.info);
                     
                        TextView version = (TextView)v.findViewById(R.id.version);
                        // Prefixes the version text, so "1.2" shows as "Version 1.2".
                        version.setText("Version "+o.version);
                       
                        TextView link = (TextView)v.findViewById(R.id.link);
                        // Shows url, taken from the googleplay attribute, rather than the link
                        // element's text; the click listener reads this view back.
                        link.setText(o.url);
                    
              }
            }
              return v;
      }
  }

  /**
   * Text fields start empty so RSSHandler can append chunks with +=; url has no default and stays
   * null unless a link tag supplies the attribute.
   */
  public class ApplObject {
	  public String  name="";
	  public String  version="";
	  public String  icon="";
	  public String  url;
	  public String  link="";
	  public String  info="";
  }
  
  public class RSSHandler extends DefaultHandler {

	  // =========================================================== 
	  // Fields 
	  // =========================================================== 

	  private boolean in_apps = false; 
	  /**
	   * Tags other than apps and android count only while inside an android element.
	   */
	  private boolean in_android = false; 
	  private boolean in_app = false; 
	  private boolean in_name = false; 
	  private boolean in_icon = false; 
	  private boolean in_version = false; 
	  private boolean in_link = false; 
	  private boolean in_info = false; 
	  private ArrayList<ApplObject> Apps = new ArrayList<ApplObject>(); 
	  /**
	   * Created when an app element opens inside android and added to Apps when it closes.
	   */
	  ApplObject CurrentApp; 

	  // =========================================================== 
	  // Getter & Setter 
	  // =========================================================== 

	  public ArrayList<ApplObject> getParsedData() { 
	    return this.Apps; 
	  } 

	  // =========================================================== 
	  // Methods 
	  // =========================================================== 
	  @Override 
	  public void startDocument() throws SAXException { 
	  
	  } 

	  @Override 
	  public void endDocument() throws SAXException { 
	    // Nothing to do 
	  } 

	  /** Gets be called on opening tags like: 
	   * <tag> 
	   * Can provide attribute(s), when xml was like: 
	   * <tag attribute="attributeValue">*/ 
	  @Override 
	  public void startElement(String namespaceURI, String localName, 
	              String qName, Attributes atts) throws SAXException { 
	    if (localName.equals("apps")) { 
	      this.in_apps = true;
	    }else if (localName.equals("android")) { 
		      this.in_android = true;
		}else if (localName.equals("app")) { 
			if(this.in_android){ 
		      this.in_app = true;
		      // Each app element gets a fresh object, so fields of one app never carry into the
		      // next.
		      this.CurrentApp = new ApplObject();
			}
		}else if (localName.equals("name")) {
			if(this.in_android){ 
				this.in_name = true;
			}
		}else if (localName.equals("icon")) {
			if(this.in_android){ 
			this.in_icon = true;
			}
		}else if (localName.equals("version")) {
			if(this.in_android){ 
			this.in_version = true;
			}
		}else if (localName.equals("link")) {
			if(this.in_android){ 
				this.in_link = true; 
				// Reads the url from the googleplay attribute on the opening tag; getValue returns
				// null when the attribute is absent.
				this.CurrentApp.url =atts.getValue("googleplay");
			}
		}else if (localName.equals("info")){
			if(this.in_android){ 
		      this.in_info = true;
			}
		}
	  } 
	  

	  /** Gets be called on closing tags like: 
	   * </tag> */
	  @Override 
	  public void endElement(String namespaceURI, String localName, String qName) 
	      throws SAXException {    
	    if (localName.equals("apps")) {
	      this.in_apps = false;
	    } else if (localName.equals("android")) {
	      this.in_android = false;
	    } else if (localName.equals("app")) {
	    	// Adds the current app only while still inside android, then clears it so stray text
	    	// cannot reach it.
	    	if(this.in_android){
	   		this.Apps.add(this.CurrentApp);
	    	this.CurrentApp = null;
	    	}
	    	this.in_app = false;
	    } else if (localName.equals("name")) {
	      this.in_name = false;
	    } else if (localName.equals("icon")) {
	      this.in_icon = false;
	    } else if (localName.equals("version")) {
	      this.in_version = false;
	    } else if (localName.equals("link")) {
	      this.in_link = false;
	    } else if (localName.equals("info")) {
	      this.in_info = false;
	    } 
	    
	  }

	  /** Gets be called on the following structure: 
	   * <tag>characters</tag> */ 
	  @Override 
	  public void characters(char ch[], int start, int length) { 
		
	    // SAX may split one text node over several calls, so each field appends instead of
	    // assigning; the if/else order gives each chunk to one field only, and text outside the
	    // flagged tags is ignored.
	    if(this.in_name){
	         this.CurrentApp.name += new String(ch, start, length);
	    } 
	    else if(this.in_icon){
	         this.CurrentApp.icon += new String(ch, start, length);
	    } 
	    else if(this.in_version){
	         this.CurrentApp.version += new String(ch, start, length);
	    } 
	    else if(this.in_link){
	         this.CurrentApp.link += new String(ch, start, length);
	    } 
	    else if(this.in_info){
	    	// info trims each chunk separately, so whitespace at chunk borders is dropped; chunks
	    	// "a " and "b" give "ab".
	    	this.CurrentApp.info += new String(ch, start, length).trim();
	   } 
	    
	   }

	  } 
}
