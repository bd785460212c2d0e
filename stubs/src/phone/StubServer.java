// Stand-in for the servers the app talks to: the update server (updates.example), the
// stream-list server (media-lists.example) and the TV guide site (www.tvmao.com). One HTTP
// server on 127.0.0.1:80 serves the files under stubs/data/<host>/<path>; the host names reach
// it through stubs/hosts, given to the JVM as -Djdk.net.hosts.file. Media files are served as
// they are; their size gives their length on the phone (Phone.mediaLength).
package phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StubServer {
	private static final File DATA = new File(System.getProperty("stubs.data", "stubs/data"));
	private static HttpServer sServer = null;

	public static synchronized void start() throws IOException {
		if (sServer != null) {
			return;
		}
		sServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		sServer.createContext("/", StubServer::serve);
		sServer.start();
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		File file = new File(new File(DATA, host), path);
		if (file.getCanonicalPath().startsWith(DATA.getCanonicalPath()) && file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			// Files under a "live" folder are live streams: sent with no length.
			exchange.sendResponseHeaders(200, path.contains("/live/") ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
