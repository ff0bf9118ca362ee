// Stand-in for the operations monitoring station (运维监控站) that receives the program's
// messages and heartbeats (utility.tools.MessageMonitoringStation, key monitor.url in yos.properties).
// JDK only; run it as `java stubs/MonitorStation.java [port]` (default port 18001, 127.0.0.1 only).
//   POST <any path>   body such as {"type":"msg","msg":"..."} or {"type":"heartbeat",...}: printed to
//                     stdout as one line (UTF-8), kept in memory, answered with {"code":1}
//   GET  /messages    every body received so far, as a JSON array (in arrival order)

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			if ("POST".equalsIgnoreCase(method)) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
				// one line per message, whatever line breaks the body had
				String line = body.replace("\r", "").replace("\n", " ");
				synchronized (received) {
					received.add(body);
				}
				out.println(line);
				send(ex, 200, "{\"code\":1}");
			} else if ("GET".equalsIgnoreCase(method) && path.equals("/messages")) {
				StringBuilder sb = new StringBuilder("[");
				synchronized (received) {
					for (int i = 0; i < received.size(); i++) {
						if (i > 0) {
							sb.append(',');
						}
						sb.append(asJsonValue(received.get(i)));
					}
				}
				sb.append(']');
				send(ex, 200, sb.toString());
			} else {
				send(ex, 404, "{\"code\":0,\"msg\":\"not found\"}");
			}
		} finally {
			ex.close();
		}
	}

	/** A body that is valid JSON goes into the array as it is; anything else as a JSON string. */
	private static String asJsonValue(String body) {
		String b = body.trim();
		if (!b.isEmpty()) {
			Validator v = new Validator(b);
			if (v.valid()) {
				return b;
			}
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : body.toCharArray()) {
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.append('"').toString();
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
	/** Checks JSON syntax (RFC 8259), so that /messages always answers a well-formed array. */
	private static final class Validator {
		private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
		private final String s;
		private int i;

		Validator(String s) {
			this.s = s;
		}

		boolean valid() {
			try {
				value();
				ws();
				return i == s.length();
			} catch (RuntimeException e) {
				return false;
			}
		}

		private void ws() {
			while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
		}

		private void value() {
			ws();
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				char close = c == '{' ? '}' : ']';
				i++;
				ws();
				if (s.charAt(i) == close) {
					i++;
					return;
				}
				while (true) {
					ws();
					if (c == '{') {
						string();
						ws();
						expect(':');
					}
					value();
					ws();
					if (s.charAt(i) == ',') {
						i++;
						continue;
					}
					expect(close);
					return;
				}
			} else if (c == '"') {
				string();
			} else if (s.startsWith("true", i) || s.startsWith("null", i)) {
				i += 4;
			} else if (s.startsWith("false", i)) {
				i += 5;
			} else {
				Matcher m = NUMBER.matcher(s).region(i, s.length());
				if (!m.lookingAt()) {
					throw new IllegalArgumentException("not JSON at " + i);
				}
				i = m.end();
			}
		}

		private void string() {
			expect('"');
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') {
					return;
				}
				if (c < 0x20) {
					throw new IllegalArgumentException("control character in string");
				}
				if (c == '\\') {
					char e = s.charAt(i++);
					if (e == 'u') {
						Integer.parseInt(s.substring(i, i + 4), 16);
						i += 4;
					} else if ("\"\\/bfnrt".indexOf(e) < 0) {
						throw new IllegalArgumentException("bad escape");
					}
				}
			}
		}

		private void expect(char c) {
			if (s.charAt(i) != c) {
				throw new IllegalArgumentException("expected " + c + " at " + i);
			}
			i++;
		}
	}
}
