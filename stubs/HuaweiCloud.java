// Stand-in for Huawei Cloud OBS (object storage) and MPC (media transcoding), both on one port,
// 127.0.0.1:18002 by default (keys huawei.obs.endpoint and huawei.mpc.endpoint in yos.properties).
// JDK only; run it as `java stubs/HuaweiCloud.java [port]`. Everything is kept in memory; signatures
// (OBS and SDK-HMAC-SHA256) are not checked.
//
// OBS, path style (what com.obs.services.ObsClient sends with ObsConfiguration.setPathStyle(true)):
//   Keys are read from the raw path with '+' as a space, as in the URLs that PutObjectResult.getObjectUrl() builds.
//   HEAD   /{bucket}[?apiversion]   200 with x-obs-api: 3.0 (the SDK's auth-type negotiation); every bucket exists
//   PUT    /{bucket}/{key}          stores the body (and its Content-Type); 200 with ETag "<md5>"
//   GET    /{bucket}/{key}          the stored bytes; 404 NoSuchKey (XML) when unknown
//   HEAD   /{bucket}/{key}          the stored object's headers; 404 when unknown
//   DELETE /{bucket}/{key}          204
// MPC (what com.huaweicloud.sdk.mpc.v1.MpcClient sends):
//   POST   /v1/{project_id}/transcodings            creates a task from the body's input/output objects;
//                                                   answers {"task_id":N}. The task is SUCCEEDED at once: when
//                                                   the input object is stored here, its bytes are copied to
//                                                   {output.object}/{input file name} in the output bucket.
//   GET    /v1/{project_id}/transcodings?task_id=.. the tasks asked for, as ListTranscodingTaskResponse
//                                                   ({"task_array":[...],"is_truncated":0,"total":n}); unknown
//                                                   ids are left out. Without task_id: all tasks (page/size).
//   Tasks belong to the project_id of the path they were created under; another project does not see them.
//   Task ids are numbers from 100001 up (the SDK's list request takes task_id as List<Long>).
// For tests:
//   GET    /stub/queries            {"<task_id>":<times it was asked for through the list call>, ...}

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class HuaweiCloud {

	/** One stored OBS object. */
	record StoredObject(byte[] data, String contentType, String etag, ZonedDateTime lastModified) {
	}

	/** One MPC transcoding task. */
	record Task(String projectId, String taskId, Map<String, Object> input, Map<String, Object> output, List<Object> templateIds,
			String userData, String createTime, String endTime, List<String> outputFileNames) {
	}

	private static final Map<String, StoredObject> objects = new ConcurrentHashMap<>(); // "bucket/key"
	private static final Map<String, Task> tasks = new ConcurrentHashMap<>();
	private static final List<String> taskOrder = new ArrayList<>();
	private static final Map<String, Integer> queryCounts = new LinkedHashMap<>();
	private static final AtomicLong nextTaskId = new AtomicLong(100001);

	private static final DateTimeFormatter RFC1123 = DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.US);
	private static final DateTimeFormatter MPC_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	public static void main(String[] args) throws IOException {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18002;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", HuaweiCloud::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		System.out.println("HuaweiCloud (OBS + MPC) stand-in listening on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			String path = ex.getRequestURI().getPath(); // percent-decoded (UTF-8)
			Map<String, List<String>> query = parseQuery(ex.getRequestURI().getRawQuery());
			System.out.println(method + " " + ex.getRequestURI());
			if (path.equals("/stub/queries") && method.equals("GET")) {
				synchronized (queryCounts) {
					sendJson(ex, 200, Json.write(queryCounts));
				}
			} else if (path.matches("/v1/[^/]+/transcodings/?")) {
				handleMpc(ex, method, path.split("/")[2], query);
			} else if (path.startsWith("/v1/")) {
				sendJson(ex, 404, mpcError("MPC.10404", "API not supported by the stand-in: " + method + " " + path));
			} else {
				// decoded again from the raw path: the SDK's object URLs (PutObjectResult.getObjectUrl) write a
				// space as '+', and the SDK itself sends a literal '+' as %2B
				handleObs(ex, method, URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				sendJson(ex, 500, mpcError("MPC.10500", String.valueOf(e)));
			} catch (Exception ignored) {
				// the answer may already have been started
			}
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- OBS

	private static void handleObs(HttpExchange ex, String method, String path) throws Exception {
		String p = path.startsWith("/") ? path.substring(1) : path;
		if (p.isEmpty()) {
			// list buckets: not needed by the program
			sendObsError(ex, 405, "MethodNotAllowed", "The stand-in has no bucket list", null);
			return;
		}
		int slash = p.indexOf('/');
		String bucket = slash < 0 ? p : p.substring(0, slash);
		String key = slash < 0 ? "" : p.substring(slash + 1);
		Headers rh = ex.getResponseHeaders();
		rh.set("x-obs-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT));
		rh.set("x-obs-id-2", "stub");
		rh.set("Date", RFC1123.format(ZonedDateTime.now(ZoneOffset.UTC)));
		rh.set("Server", "OBS");

		if (key.isEmpty()) {
			// bucket level: HEAD (existence, ?apiversion negotiation) answers 200; any bucket exists here
			if (method.equals("HEAD") || method.equals("PUT")) {
				rh.set("x-obs-api", "3.0");
				ex.sendResponseHeaders(200, -1);
			} else {
				sendObsError(ex, 405, "MethodNotAllowed", "The stand-in only answers HEAD and PUT on a bucket", null);
			}
			return;
		}

		String id = bucket + "/" + key;
		switch (method) {
			case "PUT": {
				byte[] data = ex.getRequestBody().readAllBytes();
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				String etag = hex(MessageDigest.getInstance("MD5").digest(data));
				objects.put(id, new StoredObject(data, ct == null ? "binary/octet-stream" : ct, etag,
						ZonedDateTime.now(ZoneOffset.UTC)));
				System.out.println("  stored " + id + " (" + data.length + " bytes)");
				rh.set("ETag", "\"" + etag + "\"");
				ex.sendResponseHeaders(200, -1);
				break;
			}
			case "GET":
			case "HEAD": {
				StoredObject o = objects.get(id);
				if (o == null) {
					if (method.equals("HEAD")) {
						ex.sendResponseHeaders(404, -1);
					} else {
						sendObsError(ex, 404, "NoSuchKey", "The specified key does not exist.", key);
					}
					return;
				}
				rh.set("Content-Type", o.contentType());
				rh.set("ETag", "\"" + o.etag() + "\"");
				rh.set("Last-Modified", RFC1123.format(o.lastModified()));
				rh.set("Accept-Ranges", "bytes");
				if (method.equals("HEAD")) {
					rh.set("Content-Length", String.valueOf(o.data().length));
					ex.sendResponseHeaders(200, -1);
				} else {
					ex.sendResponseHeaders(200, o.data().length == 0 ? -1 : o.data().length);
					try (OutputStream os = ex.getResponseBody()) {
						os.write(o.data());
					}
				}
				break;
			}
			case "DELETE":
				objects.remove(id);
				ex.sendResponseHeaders(204, -1);
				break;
			default:
				sendObsError(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.",
						key);
		}
	}

	private static void sendObsError(HttpExchange ex, int status, String code, String message, String key)
			throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
				+ xmlEscape(message) + "</Message>" + (key == null ? "" : "<Key>" + xmlEscape(key) + "</Key>")
				+ "<RequestId>" + ex.getResponseHeaders().getFirst("x-obs-request-id") + "</RequestId>"
				+ "<HostId>stub</HostId></Error>";
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/xml");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	// ---------------------------------------------------------------- MPC

	@SuppressWarnings("unchecked")
	private static void handleMpc(HttpExchange ex, String method, String projectId, Map<String, List<String>> query)
			throws Exception {
		ex.getResponseHeaders().set("X-Request-Id", UUID.randomUUID().toString().replace("-", ""));
		if (method.equals("POST")) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Object parsed;
			try {
				parsed = Json.parse(body);
			} catch (IllegalArgumentException e) {
				sendJson(ex, 400, mpcError("MPC.10131", "Invalid request body: " + e.getMessage()));
				return;
			}
			if (!(parsed instanceof Map)) {
				sendJson(ex, 400, mpcError("MPC.10131", "The request body must be a JSON object"));
				return;
			}
			Map<String, Object> req = (Map<String, Object>) parsed;
			Map<String, Object> input = obsObj(req.get("input"));
			Map<String, Object> output = obsObj(req.get("output"));
			if (input == null || output == null) {
				sendJson(ex, 400, mpcError("MPC.10131", "input and output (bucket, location, object) are required"));
				return;
			}
			String taskId = String.valueOf(nextTaskId.getAndIncrement());
			String now = MPC_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
			// the "transcoded" file is named after the input file, in the output folder
			String inObject = String.valueOf(input.get("object"));
			String fileName = inObject.substring(inObject.lastIndexOf('/') + 1);
			List<String> outNames = new ArrayList<>();
			StoredObject src = objects.get(input.get("bucket") + "/" + inObject);
			if (src != null) {
				String folder = String.valueOf(output.get("object"));
				String target = folder.isEmpty() || folder.endsWith("/") ? folder + fileName : folder + "/" + fileName;
				objects.put(output.get("bucket") + "/" + target, new StoredObject(src.data(), src.contentType(),
						src.etag(), ZonedDateTime.now(ZoneOffset.UTC)));
				outNames.add(fileName);
			}
			List<Object> templates = req.get("trans_template_id") instanceof List
					? (List<Object>) req.get("trans_template_id") : new ArrayList<>();
			Object userData = req.get("user_data");
			Task task = new Task(projectId, taskId, input, output, templates, userData == null ? null : String.valueOf(userData),
					now, now, outNames);
			tasks.put(taskId, task);
			synchronized (taskOrder) {
				taskOrder.add(taskId);
			}
			System.out.println("  created transcoding task " + taskId + ": " + Json.write(input) + " -> "
					+ Json.write(output));
			Map<String, Object> resp = new LinkedHashMap<>();
			resp.put("task_id", Long.parseLong(taskId));
			sendJson(ex, 200, Json.write(resp));
		} else if (method.equals("GET")) {
			List<String> ids = new ArrayList<>();
			for (String v : query.getOrDefault("task_id", List.of())) {
				for (String part : v.split(",")) {
					if (!part.isBlank()) {
						ids.add(part.trim());
					}
				}
			}
			List<Object> array = new ArrayList<>();
			int total;
			boolean truncated = false;
			if (!ids.isEmpty()) {
				synchronized (queryCounts) {
					for (String id : ids) {
						queryCounts.merge(id, 1, Integer::sum);
					}
				}
				for (String id : ids) {
					Task t = tasks.get(id);
					if (t != null && t.projectId().equals(projectId)) {
						array.add(taskJson(t));
					}
				}
				total = array.size();
			} else {
				List<String> all;
				synchronized (taskOrder) {
					all = new ArrayList<>(taskOrder);
				}
				all.removeIf(id -> !tasks.get(id).projectId().equals(projectId));
				String status = first(query, "status");
				if (status != null && !status.isEmpty() && !status.equals("SUCCEEDED")) {
					all.clear(); // every task of the stand-in has succeeded
				}
				total = all.size();
				int page = Math.max(0, parseInt(first(query, "page"), 0));
				int size = Math.max(1, Math.min(100, parseInt(first(query, "size"), 10)));
				for (int k = page * size; k < Math.min(all.size(), (page + 1) * size); k++) {
					array.add(taskJson(tasks.get(all.get(k))));
				}
				truncated = (page + 1) * size < total;
			}
			Map<String, Object> resp = new LinkedHashMap<>();
			resp.put("task_array", array);
			resp.put("is_truncated", truncated ? 1 : 0);
			resp.put("total", total);
			sendJson(ex, 200, Json.write(resp));
		} else {
			sendJson(ex, 405, mpcError("MPC.10405", "Method not supported by the stand-in: " + method));
		}
	}

	/** The task in the shape of the SDK's QueryTranscodingsTaskResponse. */
	private static Map<String, Object> taskJson(Task t) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("task_id", t.taskId());
		m.put("status", "SUCCEEDED");
		m.put("progress", 100);
		m.put("create_time", t.createTime());
		m.put("end_time", t.endTime());
		m.put("trans_template_id", t.templateIds());
		m.put("input", t.input());
		m.put("output", t.output());
		m.put("output_file_name", t.outputFileNames());
		if (t.userData() != null) {
			m.put("user_data", t.userData());
		}
		m.put("error_code", "");
		m.put("description", "");
		return m;
	}

	/** An ObsObjInfo (bucket, location, object[, file_name]) from the request, or null when incomplete. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> obsObj(Object o) {
		if (!(o instanceof Map)) {
			return null;
		}
		Map<String, Object> in = (Map<String, Object>) o;
		if (!(in.get("bucket") instanceof String) || !(in.get("location") instanceof String)
				|| !(in.get("object") instanceof String)) {
			return null;
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("bucket", in.get("bucket"));
		m.put("location", in.get("location"));
		m.put("object", in.get("object"));
		if (in.get("file_name") instanceof String) {
			m.put("file_name", in.get("file_name"));
		}
		return m;
	}

	private static String mpcError(String code, String msg) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("error_code", code);
		m.put("error_msg", msg);
		return Json.write(m);
	}

	// ---------------------------------------------------------------- helpers

	private static Map<String, List<String>> parseQuery(String raw) {
		Map<String, List<String>> q = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return q;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
		return q;
	}

	private static String first(Map<String, List<String>> q, String k) {
		List<String> v = q.get(k);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	private static int parseInt(String s, int dflt) {
		try {
			return s == null ? dflt : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private static String xmlEscape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Minimal JSON reader/writer: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json j = new Json(text);
			j.ws();
			Object v = j.value();
			j.ws();
			if (j.i != j.s.length()) {
				throw new IllegalArgumentException("trailing characters at " + j.i);
			}
			return v;
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object value() {
			if (i >= s.length()) {
				throw new IllegalArgumentException("unexpected end");
			}
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (peek('}')) {
					return m;
				}
				do {
					ws();
					if (i >= s.length() || s.charAt(i) != '"') {
						throw new IllegalArgumentException("expected a key at " + i);
					}
					String k = string();
					ws();
					expect(':');
					ws();
					m.put(k, value());
					ws();
				} while (peek(','));
				expect('}');
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (peek(']')) {
					return l;
				}
				do {
					ws();
					l.add(value());
					ws();
				} while (peek(','));
				expect(']');
				return l;
			}
			if (c == '"') {
				return string();
			}
			if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String num = s.substring(start, i);
			if (num.isEmpty()) {
				throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
			}
			try {
				return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("bad number " + num);
			}
		}

		private boolean peek(char c) {
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!peek(c)) {
				throw new IllegalArgumentException("expected '" + c + "' at " + i);
			}
		}

		private String string() {
			StringBuilder sb = new StringBuilder();
			i++; // opening quote
			while (true) {
				if (i >= s.length()) {
					throw new IllegalArgumentException("unterminated string");
				}
				char c = s.charAt(i++);
				if (c == '"') {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (i >= s.length()) {
					throw new IllegalArgumentException("unterminated escape");
				}
				char e = s.charAt(i++);
				switch (e) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u':
						if (i + 4 > s.length()) {
							throw new IllegalArgumentException("bad \\u escape");
						}
						sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
						i += 4;
						break;
					default: sb.append(e);
				}
			}
		}

		static String write(Object v) {
			StringBuilder sb = new StringBuilder();
			write(sb, v);
			return sb.toString();
		}

		private static void write(StringBuilder sb, Object v) {
			if (v == null) {
				sb.append("null");
			} else if (v instanceof Map<?, ?> m) {
				sb.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : m.entrySet()) {
					if (!first) {
						sb.append(',');
					}
					first = false;
					writeString(sb, String.valueOf(e.getKey()));
					sb.append(':');
					write(sb, e.getValue());
				}
				sb.append('}');
			} else if (v instanceof List<?> l) {
				sb.append('[');
				for (int k = 0; k < l.size(); k++) {
					if (k > 0) {
						sb.append(',');
					}
					write(sb, l.get(k));
				}
				sb.append(']');
			} else if (v instanceof Number || v instanceof Boolean) {
				sb.append(v);
			} else {
				writeString(sb, String.valueOf(v));
			}
		}

		private static void writeString(StringBuilder sb, String str) {
			sb.append('"');
			for (char c : str.toCharArray()) {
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
			sb.append('"');
		}
	}
}
