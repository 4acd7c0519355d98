/*
 * A path naming no regular file gets a 404 with no body (length -1), and the server runs until the
 * caller stops it.
 */
package appfeed;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the maker's feed host (appfeed.example), which can't be had here: a small HTTP server
 * on 127.0.0.1, on a free port, serving the files of this folder by the request's path. The JVM
 * reaches it as its HTTP proxy, so the app's URLs stay as written; a proxy is sent the absolute URI,
 * whose path names the file. Files go out as application/octet-stream, since the JVM, unlike
 * Android, turns an image answer of URL.getContent() into an AWT image source.
 */
public final class FeedServer {
	private FeedServer() {
	}

	/** Starts serving stubs/appfeed and points the JVM's HTTP proxy at it. */
	public static HttpServer start() throws IOException {
		File folder = new File("stubs/appfeed");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}
}
