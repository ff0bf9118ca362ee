// Stand-in for Huawei Cloud OBS (object storage) and MPC (media transcoding), both on one port,
// 127.0.0.1:18002 by default (keys huawei.obs.endpoint and huawei.mpc.endpoint in yos.properties).
// JDK only; run it as `java stubs/HuaweiCloud.java [port]`. Everything is kept in memory; signatures are not checked.
// OBS, path style (common.Controller.uploadExcelToObs):
//   PUT    /{bucket}/{key}                          stores the body
//   GET    /{bucket}/{key}                          the stored bytes
// MPC (utility.huawei.obs.mpc.MpcFactory):
//   POST   /v1/{project_id}/transcodings            creates a task with the body's "output" object
//                                                   ({"bucket","location","object"}); answers {"task_id":N}
//   GET    /v1/{project_id}/transcodings?task_id=N  {"task_array":[{"task_id":"N","output":{...}}]}, the task's
//                                                   output as it was created; empty for an unknown task
// For tests:
//   GET    /stub/queries                            {"<task_id>":<times it was asked for through the list call>, ...}
// Anything else: 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HuaweiCloud {

	private static final Map<String, byte[]> objects = new ConcurrentHashMap<>(); // "/bucket/key"
	private static final Map<String, String> taskOutputs = new ConcurrentHashMap<>(); // task_id -> output JSON
	private static final Map<String, Integer> queryCounts = new ConcurrentHashMap<>();
	private static final AtomicLong nextTaskId = new AtomicLong(100001);
	private static final Pattern OUTPUT = Pattern.compile("\"output\"\\s*:\\s*(\\{[^}]*\\})");
	private static final Pattern TASK_ID = Pattern.compile("(?:^|&)task_id=(\\d+)");
	private static final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18002;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", HuaweiCloud::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		out.println("HuaweiCloud (OBS + MPC) stand-in listening on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			out.println(method + " " + ex.getRequestURI());
			if (path.matches("/v1/[^/]+/transcodings")) {
				if (method.equals("POST")) {
					Matcher output = OUTPUT.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					String taskId = String.valueOf(nextTaskId.getAndIncrement());
					taskOutputs.put(taskId, output.find() ? output.group(1) : "null");
					send(ex, "{\"task_id\":" + taskId + "}");
				} else {
					List<String> tasks = new ArrayList<>();
					Matcher id = TASK_ID.matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
					while (id.find()) {
						queryCounts.merge(id.group(1), 1, Integer::sum);
						if (taskOutputs.containsKey(id.group(1))) {
							tasks.add("{\"task_id\":\"" + id.group(1) + "\",\"output\":" + taskOutputs.get(id.group(1)) + "}");
						}
					}
					send(ex, "{\"task_array\":[" + String.join(",", tasks) + "]}");
				}
			} else if (path.equals("/stub/queries")) {
				List<String> counts = new ArrayList<>();
				queryCounts.forEach((taskId, count) -> counts.add("\"" + taskId + "\":" + count));
				send(ex, "{" + String.join(",", counts) + "}");
			} else if (method.equals("PUT")) {
				objects.put(path, ex.getRequestBody().readAllBytes());
				ex.sendResponseHeaders(200, -1);
			} else if (method.equals("GET") && objects.containsKey(path)) {
				byte[] data = objects.get(path);
				ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(data);
				}
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
