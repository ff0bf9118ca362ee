// Stand-in for InfluxDB 2 (time-series database of device data; common.data.db.InfluxDBConnect,
// keys influxdb.url/org/token in yos.properties). JDK only; run it as `java stubs/InfluxDB.java [port]`
// (default port 8086, 127.0.0.1 only). Data is kept in memory; any org and any "Token ..." is accepted.
//   POST /api/v2/write?bucket=..&precision=ns|us|ms|s   line protocol (gzip allowed); the bucket is created on
//        first write; a point overwrites the same series, field and time; a field keeps its first type
//   POST /api/v2/query   JSON {"query": flux, ...}: from(bucket) |> range(start, stop) |> filter(r["col"] ==|!= "v"
//        [and|or ...]) |> window(every) |> sum|mean|first|last|max|min() |> yield(), computed on the stored
//        points and answered as annotated CSV (one table per series and window); other functions give 400
//   POST /api/v2/delete?bucket=..  JSON {"start","stop","predicate": "col=\"v\" AND ..."}: removes those points

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class InfluxDB {

	/** one field of one series: measurement, tag set, field name, its type and its points (time in ns) */
	static class Series {
		String m, field, type;
		TreeMap<String, String> tags = new TreeMap<>();
		TreeMap<Long, Object> points = new TreeMap<>();
	}

	/** a Flux table: a series' rows within [start, stop) */
	static class Tbl {
		Series s;
		String type;
		long start, stop;
		boolean hasTime = true;
		List<Long> times = new ArrayList<>();
		List<Object> vals = new ArrayList<>();

		Tbl(Series s, String type, long start, long stop) {
			this.s = s; this.type = type; this.start = start; this.stop = stop;
		}

		void add(Long t, Object v) { times.add(t); vals.add(v); }
	}

	static class FluxError extends Exception {
		int status;
		FluxError(int status, String msg) { super(msg); this.status = status; }
	}

	// bucket -> series key -> series
	static final Map<String, TreeMap<String, Series>> buckets = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", InfluxDB::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("InfluxDB stand-in listening on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("Token ")) throw new FluxError(401, "unauthorized access");
			if (!"POST".equals(ex.getRequestMethod())) throw new FluxError(404, "path not found");
			InputStream in = ex.getRequestBody();
			if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> q = new HashMap<>();
			String qs = ex.getRequestURI().getRawQuery();
			for (String kv : qs == null ? new String[0] : qs.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
			switch (ex.getRequestURI().getPath()) {
			case "/api/v2/write":
				write(q.get("bucket"), q.getOrDefault("precision", "ns"), body);
				ex.sendResponseHeaders(204, -1);
				ex.close();
				return;
			case "/api/v2/query":
				send(ex, 200, "text/csv; charset=utf-8", query(jsonString(body, "query")));
				return;
			case "/api/v2/delete":
				delete(q.get("bucket"), body);
				ex.sendResponseHeaders(204, -1);
				ex.close();
				return;
			default:
				throw new FluxError(404, "path not found");
			}
		} catch (FluxError e) {
			send(ex, e.status, "application/json", "{\"code\":\"" + (e.status == 404 ? "not found" : e.status == 401
					? "unauthorized" : "invalid") + "\",\"message\":\"" + e.getMessage().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
		} catch (RuntimeException e) {
			send(ex, 400, "application/json", "{\"code\":\"invalid\",\"message\":\"" + e.toString().replace("\"", "'") + "\"}");
		}
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(b); }
	}

	// ---------- write ----------

	static void write(String bucket, String precision, String body) throws FluxError {
		if (bucket == null || bucket.isEmpty()) throw new FluxError(400, "bucket not specified");
		long mul = Map.of("ns", 1L, "us", 1000L, "ms", 1000_000L, "s", 1000_000_000L).getOrDefault(precision, 1L);
		synchronized (buckets) {
			TreeMap<String, Series> b = buckets.computeIfAbsent(bucket, k -> new TreeMap<>());
			for (String line : body.split("\n")) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				List<String> parts = split(line, ' ');
				List<String> key = split(parts.get(0), ',');
				long t = parts.size() > 2 ? Long.parseLong(parts.get(2)) * mul : System.currentTimeMillis() * 1000_000L;
				for (String f : split(parts.get(1), ',')) {
					List<String> kv = split(f, '=');
					Series s = new Series();
					s.m = unescape(key.get(0));
					for (String tag : key.subList(1, key.size())) {
						List<String> tkv = split(tag, '=');
						s.tags.put(unescape(tkv.get(0)), unescape(tkv.get(1)));
					}
					s.field = unescape(kv.get(0));
					String v = kv.get(1);
					Object value;
					if (v.startsWith("\"")) { s.type = "string"; value = unescape(v.substring(1, v.length() - 1)); }
					else if (v.matches("-?\\d+[iu]")) { s.type = "long"; value = Long.parseLong(v.substring(0, v.length() - 1)); }
					else if (v.matches("(?i)t|true|f|false")) { s.type = "boolean"; value = v.toLowerCase().startsWith("t"); }
					else { s.type = "double"; value = Double.parseDouble(v); }
					String sk = s.m + "," + s.tags + "," + s.field;
					Series old = b.putIfAbsent(sk, s);
					if (old != null && !old.type.equals(s.type))
						throw new FluxError(400, "partial write: field type conflict: input field \"" + s.field
								+ "\" on measurement \"" + s.m + "\" is type " + s.type + ", already exists as type " + old.type);
					b.get(sk).points.put(t, value);
				}
			}
		}
	}

	/** splits on sep outside quotes and escapes; keeps the escapes */
	static List<String> split(String s, char sep) {
		List<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) { cur.append(c).append(s.charAt(++i)); continue; }
			if (c == '"') quoted = !quoted;
			if (c == sep && !quoted && (sep != '=' || out.isEmpty())) { out.add(cur.toString()); cur.setLength(0); }
			else cur.append(c);
		}
		out.add(cur.toString());
		return out;
	}

	static String unescape(String s) {
		return s.replaceAll("\\\\(.)", "$1");
	}

	// ---------- delete ----------

	static void delete(String bucket, String body) throws FluxError {
		long start = time(jsonString(body, "start")), stop = time(jsonString(body, "stop"));
		String predicate = body.contains("\"predicate\"") ? jsonString(body, "predicate") : "";
		Matcher m = Pattern.compile("(\\w+)\\s*=\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(predicate);
		Map<String, String> cond = new HashMap<>();
		while (m.find()) cond.put(m.group(1), m.group(2));
		synchronized (buckets) {
			if (!buckets.containsKey(bucket)) throw new FluxError(404, "bucket \"" + bucket + "\" not found");
			for (Series s : buckets.get(bucket).values()) {
				boolean match = true;
				for (Map.Entry<String, String> c : cond.entrySet())
					match &= c.getValue().equals(column(s, c.getKey(), null));
				if (match) s.points.subMap(start, true, stop, true).clear();
			}
		}
	}

	// ---------- query ----------

	static String query(String flux) throws FluxError {
		String[] stages = flux.split("\\|>");
		Matcher from = Pattern.compile("^\\s*from\\s*\\(\\s*bucket\\s*:\\s*\"([^\"]*)\"\\s*\\)\\s*$").matcher(stages[0]);
		if (!from.matches()) throw new FluxError(400, "a query must start with from(bucket: \"...\")");
		String bucket = from.group(1), result = "_result";
		List<Tbl> tables = new ArrayList<>();
		synchronized (buckets) {
			if (!buckets.containsKey(bucket)) throw new FluxError(404, "could not find bucket \"" + bucket + "\"");
			for (Series s : buckets.get(bucket).values()) {
				Tbl t = new Tbl(s, s.type, Long.MIN_VALUE, Long.MAX_VALUE);
				s.points.forEach(t::add);
				tables.add(t);
			}
		}
		boolean ranged = false;
		for (int i = 1; i < stages.length; i++) {
			String st = stages[i].trim();
			int p = st.indexOf('(');
			if (p < 0 || !st.endsWith(")")) throw new FluxError(400, "cannot parse: " + st);
			String fn = st.substring(0, p).trim(), args = st.substring(p + 1, st.length() - 1);
			Map<String, String> a = new HashMap<>();
			Matcher am = Pattern.compile("(\\w+)\\s*:\\s*([^,]+)").matcher(args);
			while (am.find()) a.put(am.group(1), am.group(2).trim());
			List<Tbl> next = new ArrayList<>();
			switch (fn) {
			case "range": {
				long now = System.currentTimeMillis() * 1000_000L;
				long start = time(a.get("start"), now), stop = a.containsKey("stop") ? time(a.get("stop"), now) : now;
				if (start >= stop) throw new FluxError(400, "cannot query an empty range");
				for (Tbl t : tables) {
					Tbl n = new Tbl(t.s, t.type, Math.max(start, t.start), Math.min(stop, t.stop));
					for (int k = 0; k < t.times.size(); k++)
						if (t.times.get(k) >= n.start && t.times.get(k) < n.stop) n.add(t.times.get(k), t.vals.get(k));
					next.add(n);
				}
				ranged = true;
				break;
			}
			case "filter": {
				String body = args.substring(args.indexOf("=>") + 2).trim();
				Pattern cp = Pattern.compile("^r(?:\\[\"(\\w+)\"\\]|\\.(\\w+))\\s*(==|!=)\\s*\"((?:[^\"\\\\]|\\\\.)*)\"$");
				for (Tbl t : tables) {
					Tbl n = new Tbl(t.s, t.type, t.start, t.stop);
					n.hasTime = t.hasTime;
					for (int k = 0; k < t.times.size(); k++) {
						boolean any = false;
						for (String or : body.split("\\s+or\\s+")) {
							boolean all = true;
							for (String c : or.split("\\s+and\\s+")) {
								Matcher cm = cp.matcher(c.trim().replaceAll("^\\(|\\)$", ""));
								if (!cm.matches()) throw new FluxError(400, "filter not supported by this stand-in: " + c);
								boolean eq = cm.group(4).equals(column(t.s, cm.group(1) != null ? cm.group(1) : cm.group(2), t.vals.get(k)));
								all &= cm.group(3).equals("==") == eq;
							}
							any |= all;
						}
						if (any) n.add(t.times.get(k), t.vals.get(k));
					}
					next.add(n);
				}
				break;
			}
			case "window": {
				String every = a.get("every");
				if (every == null) throw new FluxError(400, "missing required argument every");
				for (Tbl t : tables) {
					TreeMap<Long, Tbl> wins = new TreeMap<>();
					for (int k = 0; k < t.times.size(); k++) {
						long ws = windowStart(t.times.get(k), every), we = add(ws, every, 1);
						Tbl w = wins.computeIfAbsent(ws, x -> new Tbl(t.s, t.type, Math.max(ws, t.start), Math.min(we, t.stop)));
						w.add(t.times.get(k), t.vals.get(k));
					}
					next.addAll(wins.values());
				}
				break;
			}
			case "sum": case "mean": case "first": case "last": case "max": case "min":
				for (Tbl t : tables) next.add(aggregate(fn, t));
				break;
			case "yield":
				if (a.containsKey("name")) result = a.get("name").replace("\"", "");
				next = tables;
				break;
			default:
				throw new FluxError(400, "function " + fn + " is not supported by this stand-in");
			}
			tables = next;
		}
		if (!ranged)
			throw new FluxError(400, "error in building plan while starting program: cannot submit unbounded read to \""
					+ bucket + "\"; try bounding 'from' with a call to 'range'");
		StringBuilder csv = new StringBuilder();
		int index = 0;
		for (Tbl t : tables) {
			if (t.vals.isEmpty()) continue;
			String tagCols = "", tagGroups = "", tagTypes = "", tagDefaults = "";
			for (String tag : t.s.tags.keySet()) {
				tagCols += "," + tag; tagGroups += ",true"; tagTypes += ",string"; tagDefaults += ",";
			}
			String ts = t.hasTime ? "dateTime:RFC3339," : "", tg = t.hasTime ? "false," : "";
			csv.append("#datatype,string,long,dateTime:RFC3339,dateTime:RFC3339,").append(ts).append(t.type)
					.append(",string,string").append(tagTypes).append("\r\n");
			csv.append("#group,false,false,true,true,").append(tg).append("false,true,true").append(tagGroups).append("\r\n");
			csv.append("#default,").append(result).append(",,,,").append(t.hasTime ? "," : "").append(",,").append(tagDefaults).append("\r\n");
			csv.append(",result,table,_start,_stop,").append(t.hasTime ? "_time," : "").append("_value,_field,_measurement")
					.append(tagCols).append("\r\n");
			for (int k = 0; k < t.vals.size(); k++) {
				csv.append(",,").append(index).append(',').append(rfc(t.start)).append(',').append(rfc(t.stop)).append(',');
				if (t.hasTime) csv.append(rfc(t.times.get(k))).append(',');
				csv.append(cell(String.valueOf(t.vals.get(k)))).append(',').append(cell(t.s.field)).append(',').append(cell(t.s.m));
				for (String v : t.s.tags.values()) csv.append(',').append(cell(v));
				csv.append("\r\n");
			}
			csv.append("\r\n");
			index++;
		}
		return csv.toString();
	}

	static Tbl aggregate(String fn, Tbl t) throws FluxError {
		Tbl n = new Tbl(t.s, fn.equals("mean") ? "double" : t.type, t.start, t.stop);
		if (t.vals.isEmpty()) return n;
		boolean numeric = t.type.equals("long") || t.type.equals("double");
		if (!numeric && !fn.equals("first") && !fn.equals("last"))
			throw new FluxError(400, fn + ": unsupported input type " + t.type + " of field " + t.s.field);
		int pick = fn.equals("last") ? t.vals.size() - 1 : 0;
		double sum = 0;
		long lsum = 0;
		for (int k = 0; k < t.vals.size(); k++) {
			double v = numeric ? ((Number) t.vals.get(k)).doubleValue() : 0;
			sum += v;
			if (t.type.equals("long")) lsum += (Long) t.vals.get(k);
			double best = numeric ? ((Number) t.vals.get(pick)).doubleValue() : 0;
			if ((fn.equals("max") && v > best) || (fn.equals("min") && v < best)) pick = k;
		}
		if (fn.equals("sum") || fn.equals("mean")) {
			n.hasTime = false;
			n.add(null, fn.equals("mean") ? sum / t.vals.size() : t.type.equals("long") ? (Object) lsum : (Object) sum);
		} else {
			n.hasTime = t.hasTime;
			n.add(t.times.get(pick), t.vals.get(pick));
		}
		return n;
	}

	/** the value of a column of a row of series s */
	static String column(Series s, String col, Object value) {
		switch (col) {
		case "_measurement": return s.m;
		case "_field": return s.field;
		case "_value": return String.valueOf(value);
		default: return s.tags.get(col);
		}
	}

	// ---------- time ----------

	static final Pattern DUR = Pattern.compile("(\\d+)(mo|ms|us|ns|y|w|d|h|m|s)");

	/** RFC3339 time, duration relative to now, or now() */
	static long time(String v, long now) throws FluxError {
		if (v == null) throw new FluxError(400, "missing required argument start");
		v = v.replace("\"", "").trim();
		if (v.equals("now()")) return now;
		if (v.matches("-?(\\d+(mo|ms|us|ns|y|w|d|h|m|s))+")) return add(now, v, 1);
		return time(v);
	}

	static long time(String rfc3339) throws FluxError {
		try {
			Instant i = OffsetDateTime.parse(rfc3339).toInstant();
			return i.getEpochSecond() * 1000_000_000L + i.getNano();
		} catch (RuntimeException e) {
			throw new FluxError(400, "cannot parse time " + rfc3339);
		}
	}

	/** t + n * duration; months and years by the calendar (UTC) */
	static long add(long t, String dur, int n) {
		int sign = dur.startsWith("-") ? -n : n;
		long months = 0, nanos = 0;
		Matcher m = DUR.matcher(dur);
		while (m.find()) {
			long k = Long.parseLong(m.group(1));
			switch (m.group(2)) {
			case "y": months += 12 * k; break;
			case "mo": months += k; break;
			case "w": nanos += k * 7 * 86400_000_000_000L; break;
			case "d": nanos += k * 86400_000_000_000L; break;
			case "h": nanos += k * 3600_000_000_000L; break;
			case "m": nanos += k * 60_000_000_000L; break;
			case "s": nanos += k * 1000_000_000L; break;
			case "ms": nanos += k * 1000_000L; break;
			case "us": nanos += k * 1000L; break;
			default: nanos += k;
			}
		}
		if (months != 0) {
			ZonedDateTime z = Instant.ofEpochSecond(Math.floorDiv(t, 1000_000_000L), Math.floorMod(t, 1000_000_000L))
					.atZone(ZoneOffset.UTC).plusMonths(sign * months);
			t = z.toEpochSecond() * 1000_000_000L + z.getNano();
		}
		return t + sign * nanos;
	}

	/** start of the window of length every that holds t, windows aligned to the epoch (UTC) */
	static long windowStart(long t, String every) {
		Matcher m = DUR.matcher(every);
		m.find();
		if (m.group(2).equals("mo") || m.group(2).equals("y")) {
			long len = Long.parseLong(m.group(1)) * (m.group(2).equals("y") ? 12 : 1);
			ZonedDateTime z = Instant.ofEpochSecond(Math.floorDiv(t, 1000_000_000L)).atZone(ZoneOffset.UTC);
			long month = (z.getYear() - 1970L) * 12 + z.getMonthValue() - 1;
			return add(0, (Math.floorDiv(month, len) * len) + "mo", 1);
		}
		long len = add(0, every, 1);
		return Math.floorDiv(t, len) * len;
	}

	static String rfc(long ns) {
		return Instant.ofEpochSecond(Math.floorDiv(ns, 1000_000_000L), Math.floorMod(ns, 1000_000_000L)).toString();
	}

	static String cell(String v) {
		return v.matches(".*[,\"\r\n].*") || v.isEmpty() ? "\"" + v.replace("\"", "\"\"") + "\"" : v;
	}

	/** the string value of key in a JSON object text */
	static String jsonString(String json, String key) throws FluxError {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"").matcher(json);
		if (!m.find()) throw new FluxError(400, "missing " + key);
		StringBuilder sb = new StringBuilder();
		for (int i = m.end(); i < json.length(); i++) {
			char c = json.charAt(i);
			if (c == '"') return sb.toString();
			if (c != '\\') { sb.append(c); continue; }
			c = json.charAt(++i);
			switch (c) {
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'r': sb.append('\r'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u': sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
			default: sb.append(c);
			}
		}
		throw new FluxError(400, "unterminated string " + key);
	}
}
