// Stand-in for the servers the app talks to: the update server (updates.example), the
// stream-list server (media-lists.example) and the TV guide site (www.tvmao.com). One HTTP
// server on 127.0.0.1:80 serves the files under stubs/data/<host>/<path> (the build's copy in
// target/stubs-data, with the codec packages it makes); the host names reach it through
// stubs/hosts, given to the JVM as -Djdk.net.hosts.file. Media files are served as
// they are; their size gives their length on the phone (Phone.mediaLength). The guide site's
// page is rendered from the schedule files under stubs/data/www.tvmao.com/schedules.
package phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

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

	/**
	 * The TV guide site's page of one channel (c) and day (1-7; today without one): the programs
	 * of its schedule file that run that day, each an li of the pgrow list with its start time.
	 */
	private static byte[] guidePage(File schedules, String query) throws IOException {
		String channel = null;
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		day = day == 0 ? 7 : day;
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals("c") && kv.length > 1) {
				channel = kv[1];
			} else if (kv[0].equals("day") && kv.length > 1) {
				day = Integer.parseInt(kv[1]);
			}
		}
		File file = channel == null ? null : new File(schedules, channel);
		if (file == null || !file.getCanonicalPath().startsWith(schedules.getCanonicalPath()) || !file.isFile()) {
			return null;
		}
		StringBuilder html = new StringBuilder("<html><head><title>" + channel + "</title></head><body><ul id=\"pgrow\">\n");
		int n = 0;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] parts = line.trim().split("\\s+", 3);
			if (parts.length < 3 || line.startsWith("#")) {
				continue;
			}
			if (parts[0].equals("*") || Arrays.asList(parts[0].split(",")).contains(String.valueOf(day))) {
				n++;
				html.append("<li><span>").append(parts[1]).append("</span> ").append(parts[2])
						.append(" <a href=\"/program/").append(channel).append('-').append(day).append('-').append(n)
						.append("\">more</a></li>\n");
			}
		}
		return html.append("</ul></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		File file = new File(new File(DATA, host), path);
		if (path.equals("/ext/show_tv.jsp")) {
			body = guidePage(new File(new File(DATA, host), "schedules"), exchange.getRequestURI().getQuery());
		} else if (file.getCanonicalPath().startsWith(DATA.getCanonicalPath()) && file.isFile()) {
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
