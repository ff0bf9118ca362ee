// Stand-in for the WeChat Work (企业微信) server API, menu calls only (utility.wechat.work.stopusing.CreateMenu,
// key wechat.work.api in yos.properties). JDK only; run it as `java stubs/WeChatWork.java [port]`
// (default port 18003, 127.0.0.1 only). Menus are kept in memory; access tokens are not checked.
//   POST /cgi-bin/menu/create?access_token=..&agentid=N   body: the menu JSON, stored as the agent's menu
//        exactly as received; answers {"errcode":0,"errmsg":"ok"}
//   GET  /cgi-bin/menu/get?agentid=N                      the agent's stored menu; 404 when it has none

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeChatWork {

	private static final Map<String, String> menus = new ConcurrentHashMap<>();
	private static final Pattern AGENTID = Pattern.compile("(?:^|&)agentid=([^&]*)");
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
			String path = ex.getRequestURI().getPath();
			Matcher m = AGENTID.matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
			String agentid = m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : "";
			if (path.equals("/cgi-bin/menu/create")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				menus.put(agentid, body);
				out.println("menu/create agentid=" + agentid + " " + body);
				send(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
			} else if (path.equals("/cgi-bin/menu/get") && menus.containsKey(agentid)) {
				send(ex, menus.get(agentid));
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
