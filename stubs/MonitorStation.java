// Stand-in for the operations monitoring station (运维监控站) that receives the program's
// messages and heartbeats (utility.tools.MessageMonitoringStation, key monitor.url in yos.properties).
// JDK only; run it as `java stubs/MonitorStation.java [port]` (default port 18001, 127.0.0.1 only).
//   POST <any path>   the body, such as {"type":"msg","msg":"..."} or {"type":"heartbeat",...}: printed to
//                     stdout and kept in memory as it was received
//   GET  /messages    every body received so far, in arrival order, as a JSON array

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class MonitorStation {

	private static final List<String> received = new ArrayList<>();
	private static final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18001;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", MonitorStation::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		out.println("MonitorStation listening on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			if ("POST".equals(ex.getRequestMethod())) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				synchronized (received) {
					received.add(body);
				}
				out.println(body);
				ex.sendResponseHeaders(200, -1);
			} else if (ex.getRequestURI().getPath().equals("/messages")) {
				String list;
				synchronized (received) {
					list = "[" + String.join(",", received) + "]";
				}
				byte[] bytes = list.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				ex.sendResponseHeaders(200, bytes.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(bytes);
				}
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} finally {
			ex.close();
		}
	}
}
