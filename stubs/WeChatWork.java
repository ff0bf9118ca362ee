// Stand-in for the WeChat Work (企业微信) server API, menu calls only (utility.wechat.work.stopusing.CreateMenu,
// key wechat.work.api in yos.properties). JDK only; run it as `java stubs/WeChatWork.java [port]`
// (default port 18003, 127.0.0.1 only). Menus are kept in memory; access tokens are not checked.
//   POST /cgi-bin/menu/create?access_token=..&agentid=N   body: the menu JSON. Checked as the real API does:
//        agentid must be an integer (else errcode 40056), the body a JSON object (else 47001) whose "button"
//        is an array of 1 to 3 buttons (else 40016). A good menu replaces the agent's menu, kept exactly as
//        received; answers {"errcode":0,"errmsg":"ok"}. Errors are answered with HTTP 200, as the real API does.
//   GET  /cgi-bin/menu/get?access_token=..&agentid=N      the agent's stored menu JSON exactly as received;
//        {"errcode":46003,"errmsg":"menu no exist"} when the agent has none.
//   GET  /cgi-bin/menu/delete?access_token=..&agentid=N   forgets the agent's menu; {"errcode":0,"errmsg":"ok"}.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class WeChatWork {

	private static final Map<String, String> menus = new ConcurrentHashMap<>();
	private static final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18003;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", WeChatWork::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		out.println("WeChatWork listening on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			String agentid = query.get("agentid");
			boolean agentOk = agentid != null && agentid.matches("-?\\d+");
			if ("POST".equalsIgnoreCase(method) && path.equals("/cgi-bin/menu/create")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				if (!agentOk) {
					send(ex, 40056, "invalid agentid");
					return;
				}
				Object menu;
				try {
					menu = new Parser(body).parse();
				} catch (RuntimeException e) {
					send(ex, 47001, "data format error: " + e.getMessage());
					return;
				}
				Object buttons = menu instanceof Map ? ((Map<?, ?>) menu).get("button") : null;
				if (!(buttons instanceof List) || ((List<?>) buttons).isEmpty() || ((List<?>) buttons).size() > 3) {
					send(ex, 40016, "invalid button size");
					return;
				}
				menus.put(agentid, body);
				out.println("menu/create agentid=" + agentid + " " + body.replace("\n", " "));
				send(ex, 0, "ok");
			} else if ("GET".equalsIgnoreCase(method) && path.equals("/cgi-bin/menu/get")) {
				String menu = agentOk ? menus.get(agentid) : null;
				if (!agentOk) {
					send(ex, 40056, "invalid agentid");
				} else if (menu == null) {
					send(ex, 46003, "menu no exist");
				} else {
					sendRaw(ex, 200, menu);
				}
			} else if ("GET".equalsIgnoreCase(method) && path.equals("/cgi-bin/menu/delete")) {
				if (!agentOk) {
					send(ex, 40056, "invalid agentid");
					return;
				}
				menus.remove(agentid);
				send(ex, 0, "ok");
			} else {
				sendRaw(ex, 404, "{\"errcode\":404,\"errmsg\":\"not found\"}");
			}
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			map.put(key, value);
		}
		return map;
	}

	private static void send(HttpExchange ex, int errcode, String errmsg) throws IOException {
		sendRaw(ex, 200, "{\"errcode\":" + errcode + ",\"errmsg\":\"" + errmsg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
	}

	private static void sendRaw(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** A small JSON parser (RFC 8259): objects become maps, arrays lists; throws on malformed input. */
	private static final class Parser {
		private final String s;
		private int i;

		Parser(String s) {
			this.s = s;
		}

		Object parse() {
			Object v = value();
			ws();
			if (i != s.length()) {
				throw new IllegalArgumentException("trailing text at " + i);
			}
			return v;
		}

		private void ws() {
			while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
		}

		private char peek() {
			if (i >= s.length()) {
				throw new IllegalArgumentException("unexpected end");
			}
			return s.charAt(i);
		}

		private Object value() {
			ws();
			char c = peek();
			if (c == '{') {
				i++;
				Map<String, Object> map = new LinkedHashMap<>();
				ws();
				if (peek() == '}') {
					i++;
					return map;
				}
				while (true) {
					ws();
					String key = string();
					ws();
					expect(':');
					map.put(key, value());
					ws();
					if (peek() == ',') {
						i++;
						continue;
					}
					expect('}');
					return map;
				}
			} else if (c == '[') {
				i++;
				List<Object> list = new ArrayList<>();
				ws();
				if (peek() == ']') {
					i++;
					return list;
				}
				while (true) {
					list.add(value());
					ws();
					if (peek() == ',') {
						i++;
						continue;
					}
					expect(']');
					return list;
				}
			} else if (c == '"') {
				return string();
			} else if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			} else if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			} else if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String number = s.substring(start, i);
			if (!number.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
				throw new IllegalArgumentException("not JSON at " + start);
			}
			return Double.valueOf(number);
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = peek();
				i++;
				if (c == '"') {
					return sb.toString();
				}
				if (c < 0x20) {
					throw new IllegalArgumentException("control character in string");
				}
				if (c == '\\') {
					char e = peek();
					i++;
					switch (e) {
						case '"': sb.append('"'); break;
						case '\\': sb.append('\\'); break;
						case '/': sb.append('/'); break;
						case 'b': sb.append('\b'); break;
						case 'f': sb.append('\f'); break;
						case 'n': sb.append('\n'); break;
						case 'r': sb.append('\r'); break;
						case 't': sb.append('\t'); break;
						case 'u':
							sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
							i += 4;
							break;
						default:
							throw new IllegalArgumentException("bad escape");
					}
				} else {
					sb.append(c);
				}
			}
		}

		private void expect(char c) {
			if (peek() != c) {
				throw new IllegalArgumentException("expected " + c + " at " + i);
			}
			i++;
		}
	}
}
