/*
 * Runs a two-mode flashlight screen. Torch mode drives the camera flash through Camera parameters,
 * and display mode lights the screen at a window brightness chosen on a seek bar. Touch listeners
 * on the two toggle buttons switch modes and call turnOn and turnOff, which share mCamera and the
 * CameraOn flag. setBrightness posts window-brightness changes to the UI thread and forces the
 * system brightness mode to manual. onCreate records the system brightness mode and the window's
 * starting brightness so onPause and onDestroy can put them back, and the seek bar value is kept
 * in shared preferences across launches.
 */
package relative.layout.pkg;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FlashlightNative extends Activity implements SurfaceHolder.Callback {
	/**
	 * Camera held while the torch is lit; opened by turnOn and released by turnOff, onDestroy or
	 * surfaceDestroyed.
	 */
	public Camera mCamera;
	public Camera.Parameters mParameters;

	public ImageButton infoButton;
	public SeekBar bar;
	public ToggleButton viewSwitch;
	public ToggleButton Switchbutton;

	public SurfaceView sfv;
	public SurfaceHolder sfvh;
	public RelativeLayout lay;

	public boolean inTorchMode = false;
	public boolean isHidden = false;
	/**
	 * Set from Build.MANUFACTURER in onCreate; together with hasFlash it decides whether the
	 * SurfaceView is looked up, shown and attached as preview display.
	 */
	public boolean isSamsung = false;
	/**
	 * True after turnOn completes and false after a release; the switch listener compares it with
	 * the button state so a tap opens or releases the camera only when the two agree.
	 */
	public boolean CameraOn;
	public boolean hasFlash;
	public int whiteBackgroundImageRes;
	public Drawable whiteBackground;
	public int TorchBackgroundImageRes;
	public Drawable TorchBackground;

	/**
	 * System brightness mode found at startup, written back in onPause and onDestroy; the manual
	 * default stays if the setting cannot be read.
	 */
	public int autobrightness = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
	/**
	 * Window brightness at startup scaled to percent; a fresh window reports -1, giving -100,
	 * which setBrightness turns back into -1 so the system brightness applies again.
	 */
	public int default_brightness;
	public FileInputStream foread;
	public FileOutputStream fowrite;
	/**
	 * Display-mode brightness in percent, kept equal to seek bar progress plus one.
	 */
	public int brightness;
	public static final String FLASHLIGHTSTORAGE = "FlashlightBrightnessStorage";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup ends it early and is reported by the long toast in the outer
		// catch.
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.main);
			// check phone
			if (Build.MANUFACTURER.toLowerCase().equals("samsung")) {
				isSamsung = true;
			}
			// remember the current auto/manual brightness mode
			try {
				autobrightness = Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE);
			} catch (Settings.SettingNotFoundException e) {
				// nothing
			}

			// test for flash availability - for the toggle button..
			hasFlash = this.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH);
			// Forced to manual right after the previous mode was saved in autobrightness; writing
			// system settings needs the WRITE_SETTINGS permission.
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			// keep the screen on while the app is open
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			default_brightness = (int) (lp.screenBrightness * 100);

			bar = (SeekBar) findViewById(R.id.BrightnesBar);
			viewSwitch = (ToggleButton) findViewById(R.id.viewSwitch);
			// The SurfaceView is looked up only on Samsung devices with a flash; the mode listener
			// and startup code test the same condition before touching sfv.
			if (isSamsung && hasFlash) {
				sfv = (SurfaceView) findViewById(R.id.surfaceView1);
				sfvh = sfv.getHolder();
			}
			lay = (RelativeLayout) findViewById(R.id.layout);
			Switchbutton = (ToggleButton) findViewById(R.id.ToggleSwitch);
			infoButton = (ImageButton) findViewById(R.id.infoButton);
			TorchBackgroundImageRes = R.drawable.clear_background;
			TorchBackground = getResources().getDrawable(
					TorchBackgroundImageRes);
			whiteBackgroundImageRes = R.drawable.background_clear1;
			whiteBackground = getResources().getDrawable(
					whiteBackgroundImageRes);

			bar.setOnSeekBarChangeListener(new BrightnessSeekBarHandler());
			// ACTION_DOWN swaps in a pushed image for the current state, and ACTION_UP acts.
			// isChecked still shows the state before the tap, because a ToggleButton toggles in
			// its click handling, which runs after this listener returns false.
			Switchbutton.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent ev) {
					int event = ev.getAction();

					if (event == MotionEvent.ACTION_DOWN) {
						if (Switchbutton.isChecked()) {
							if (CameraOn) {
								Switchbutton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_on_pushed));
							}
						} else {
							if (!CameraOn) {
								Switchbutton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_off_pushed));
							}
						}

					} else if (event == MotionEvent.ACTION_UP) {
						if (Switchbutton.isChecked()) {
							if (CameraOn) {
								Switchbutton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_off));
								turnOff();
							}
						} else {
							if (!CameraOn) {
								Switchbutton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_on));
								turnOn();
							}
						}
					}
					return false;
				}
			});

			// Acts on ACTION_DOWN, before the button toggles, so a checked button here means
			// leaving torch mode for display mode.
			viewSwitch.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent ev) {
					int event = ev.getAction();

					if (event == MotionEvent.ACTION_DOWN) {
						if (viewSwitch.isChecked()) {
							viewSwitch.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.btn_flash));

							lay.setBackgroundDrawable(whiteBackground);
							// Leaving torch mode turns the flash off and resets the switch, so the
							// camera is never left open while hidden.
							if (CameraOn) {
								turnOff();
								Switchbutton.setChecked(false);
								Switchbutton
										.setBackgroundDrawable(getResources()
												.getDrawable(R.drawable.btn_off));
							}
							// Falls back to 40 when the remembered value is outside 1 to 100, for
							// example the -100 read back from a default window.
							if (brightness > 100 || brightness <= 0) {
								brightness = 40;
							}
							setBrightness(brightness);
							// Progress is brightness minus one because onProgressChanged adds one
							// back; 40 gives progress 39, and the change fires setBrightness(40)
							// again.
							bar.setProgress(brightness - 1);

							Switchbutton.setVisibility(View.INVISIBLE);
							if (isSamsung && hasFlash) {
								sfv.setVisibility(View.INVISIBLE);
							}
							bar.setVisibility(View.VISIBLE);
							inTorchMode = false;
						} else {
							viewSwitch.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.btn_display));
							lay.setBackgroundDrawable(TorchBackground);

							// Saves the current window brightness as a percentage before restoring
							// default_brightness; 0.4 becomes 40.
							brightness = (int) (getBrightness() * 100);

							setBrightness(default_brightness);

							Switchbutton.setVisibility(View.VISIBLE);
							if (isSamsung && hasFlash) {
								sfv.setVisibility(View.VISIBLE);
							}
							bar.setVisibility(View.INVISIBLE);
							inTorchMode = true;
						}
					}

					return false;
				}
			});

			infoButton.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent ev) {
					int event = ev.getAction();

					if (event == MotionEvent.ACTION_DOWN) {
						Intent intent = new Intent();
						intent.setClass(FlashlightNative.this,
								InfoActivity.class);
						startActivity(intent);
					}
					return false;
				}

			});

			// restore the brightness
			SharedPreferences sharedRestore = getSharedPreferences(
					FLASHLIGHTSTORAGE, MODE_PRIVATE);
			// Defaults to 40 when nothing was saved; a malformed value makes parseInt throw, which
			// reaches the outer catch.
			String result = sharedRestore.getString("BRIGHTNESS", "40");
			brightness = Integer.parseInt(result);
			try {
				setBrightness(brightness);
			} catch (Exception e) {
				Toast.makeText(this, "Cannot set Brightness", Toast.LENGTH_SHORT).show();
			}
			bar.setProgress(brightness - 1);

			// start in torch mode when a flash is available
			if (hasFlash) {
				viewSwitch.setVisibility(View.VISIBLE);

				viewSwitch.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_display));
				lay.setBackgroundDrawable(TorchBackground);
				setBrightness(default_brightness);

				// Marks the view switch checked so its first tap takes the display-mode branch.
				viewSwitch.setChecked(true);

				Switchbutton.setVisibility(View.VISIBLE);
				if (isSamsung && hasFlash) {
					sfv.setVisibility(View.VISIBLE);
				}
				bar.setVisibility(View.INVISIBLE);

				inTorchMode = true;
				
				// simulate a tap on the switch shortly after startup to turn the flash on
				Handler handler = new Handler();
				// After 100 ms a synthetic down and up pair goes through the switch listener; with
				// the switch unchecked and CameraOn false, the up event reaches turnOn.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Switchbutton.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, Switchbutton.getLeft(), Switchbutton.getTop(), 0));
						Switchbutton.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, Switchbutton.getLeft(), Switchbutton.getTop(), 0));					
					}
				}, 100);
			}
		} catch (Exception e) {
			Toast.makeText(this, "Error Ocured During Startup", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			// simulate a tap on the layout
			lay.dispatchTouchEvent(MotionEvent.obtain(SystemClock
					.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, lay
					.getLeft(), lay.getTop(), 0));
			lay.dispatchTouchEvent(MotionEvent.obtain(SystemClock
					.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, lay
					.getLeft(), lay.getTop(), 0));
		} catch (Exception e) {
			Toast.makeText(this, "Error Ocured During Startup", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();
			// Puts back the brightness mode saved in onCreate; any later setBrightness call forces
			// manual again.
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE, autobrightness);
		} catch (Exception e) {
			Toast.makeText(this, "Error Ocured During Startup", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// remember the brightness set for all time
			int brightness_save = bar.getProgress() + 1;
			SharedPreferences sharedPref = getSharedPreferences(
					FLASHLIGHTSTORAGE, MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			prefEditor.putString("BRIGHTNESS",
					String.valueOf(brightness_save));
			// commit writes synchronously, so the value is stored before the activity goes.
			prefEditor.commit();
			setBrightness(default_brightness);
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE, autobrightness);
			this.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			this.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			if (mCamera != null) {
				// The camera is released here only while CameraOn is set; on Samsung the preview
				// is stopped and the callback detached first.
				if (CameraOn) {
					if (isSamsung) {
						mCamera.stopPreview();
						mCamera.setPreviewCallback(null);
					}
					mCamera.release();
					mCamera = null;
					CameraOn = false;
				}
			}
		} catch (Exception e) {
			Toast.makeText(this, "Error Ocured During Startup", Toast.LENGTH_LONG).show();
		} finally {
			// Activity requires super.onDestroy, so it runs in finally even when cleanup throws.
			super.onDestroy();
		}
	}

	/**
	 * Converts a percentage into LayoutParams.screenBrightness after forcing the system mode to
	 * manual; 40 becomes 0.4, and -100 becomes -1, handing control back to the system brightness.
	 */
	private void setBrightness(final int i_brightness) {

		// Widening to float before dividing avoids integer division, which would turn 40 / 100
		// into 0.
		final float brightness = i_brightness;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				int bmode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
				try {
					bmode = Settings.System.getInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE);
				} catch (Settings.SettingNotFoundException notFoundException) {
					// nothing
				}
				if (bmode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				}
				Settings.System.putInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = brightness / 100;
				getWindow().setAttributes(lp);
			}
		};

		// runOnUiThread runs the runnable at once when already on the UI thread and posts it
		// otherwise, so window attributes are changed only on that thread.
		runOnUiThread(runnable);

	}

	/**
	 * Returns the window fraction from 0 to 1, or a negative value while no override is set.
	 */
	private float getBrightness() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		return lp.screenBrightness;
	}

	/**
	 * Opens the default camera, attaches the preview surface on Samsung, selects torch flash mode
	 * when listed and starts the preview; CameraOn becomes true only after every step succeeds.
	 */
	public void turnOn() {
		try {
			mCamera = Camera.open();

			if (isSamsung) {
				try {
					if (sfvh == null)
						sfvh = sfv.getHolder();
					mCamera.setPreviewDisplay(sfvh);

				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			mParameters = mCamera.getParameters();
			if (mCamera.getParameters().getSupportedFlashModes()
					.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				// Without torch support the parameters are still applied and the preview still
				// starts; the toast is the only sign.
				mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			} else {
				Toast.makeText(this, "No Torch Mode", Toast.LENGTH_SHORT).show();
			}
			mCamera.setParameters(mParameters);

			mCamera.startPreview();
			CameraOn = true;
		} catch (Exception e) {
			// On failure the opened camera is released so the device is not held, and CameraOn
			// stays false.
			if (mCamera != null)
				mCamera.release();
			Toast.makeText(this, "Cannot start Flash", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Expects an open mCamera, which the listeners ensure by checking CameraOn before calling;
	 * stops the preview, turns the flash off where listed, then releases.
	 */
	public void turnOff() {
		mParameters = mCamera.getParameters();
		mCamera.stopPreview();

		if (mCamera.getParameters().getSupportedFlashModes()
				.contains(Camera.Parameters.FLASH_MODE_OFF)) {
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		mCamera.setParameters(mParameters);

		mCamera.release();
		CameraOn = false;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	public void surfaceCreated(SurfaceHolder holder) {
		sfvh = holder;
		try {
			mCamera.setPreviewDisplay(sfvh);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases any held camera and clears CameraOn, so the next switch tap goes through turnOn
	 * again.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
			CameraOn = false;
		}

	}

	/**
	 * Maps progress to brightness by adding one, so progress 0 gives 1 percent rather than 0; it
	 * also fires when code changes the progress.
	 */
	public class BrightnessSeekBarHandler implements SeekBar.OnSeekBarChangeListener {

		public void onProgressChanged(SeekBar SB, int progress,
				boolean fromUser) {
			setBrightness(progress + 1);

		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			// nothing
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// Secondary progress marks the value where the last drag ended.
			seekBar.setSecondaryProgress(seekBar.getProgress());

		}

	}

}
