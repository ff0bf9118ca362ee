// Stand-in for InfluxDB 2 (time series of device data: common.data.db.InfluxDBConnect writes them,
// common.data.InfluxDBQuery reads them; keys influxdb.url/org/token in yos.properties). JDK only; run it as
// `java stubs/InfluxDB.java [port]` (default port 8086, 127.0.0.1 only). Data is kept in memory.
//   POST /api/v2/write?bucket=..   line protocol with times in ms, as InfluxDBConnect sends it; a point replaces
//        one of the same series, field and time
//   POST /api/v2/query   JSON {"query": flux}: the Flux that InfluxDBQuery builds, from(bucket) |> range(start[, stop])
//        |> filter(r["col"] == "v" [and ...]) ... [|> window(every)] [|> sum|mean|first|last|max|min()], computed on the
//        stored points and answered as annotated CSV (one table per series and window)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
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

public class InfluxDB {

	/** one field of one series: measurement, tag set, field name, its type and its points (time in ms) */
	static class Series {
		String measurement, field, type;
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

	// bucket -> series key -> series
	static final Map<String, TreeMap<String, Series>> buckets = new HashMap<>();
	static final Pattern BUCKET = Pattern.compile("(?:^|&)bucket=([^&]*)");
	static final Pattern ARG = Pattern.compile("(\\w+)\\s*:\\s*([^,]+)");
	static final Pattern FILTER = Pattern.compile("r\\[\"(\\w+)\"\\]\\s*==\\s*\"([^\"]*)\"");
	static final Pattern DUR = Pattern.compile("(-?\\d+)(y|mo|d|h|m|s)");
	static final Map<String, Long> MS = Map.of("d", 86400_000L, "h", 3600_000L, "m", 60_000L, "s", 1000L);

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", InfluxDB::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("InfluxDB stand-in listening on 127.0.0.1:" + port);
	}

	/**
	 * No Authorization token is checked, so any request is served; InfluxDB 2 answers 401 without
	 * a valid token.
	 */
	static void handle(HttpExchange ex) throws IOException {
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			switch (ex.getRequestURI().getPath()) {
			case "/api/v2/write":
				Matcher b = BUCKET.matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
				b.find();
				write(URLDecoder.decode(b.group(1), StandardCharsets.UTF_8), body);
				ex.sendResponseHeaders(204, -1);
				break;
			case "/api/v2/query":
				send(ex, 200, "text/csv; charset=utf-8", query(jsonString(body, "query")));
				break;
			default:
				ex.sendResponseHeaders(404, -1);
			}
		} catch (RuntimeException e) {
			send(ex, 400, "application/json", "{\"message\":\"" + e.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(b); }
	}

	// ---------- write ----------

	static void write(String bucket, String body) {
		synchronized (buckets) {
			// A bucket is created by its first write here; InfluxDB 2 answers 404 to a write to a
			// bucket that does not exist.
			TreeMap<String, Series> b = buckets.computeIfAbsent(bucket, k -> new TreeMap<>());
			for (String line : body.split("\n")) {
				if (line.isBlank()) continue;
				List<String> parts = split(line.trim(), ' ');
				List<String> key = split(parts.get(0), ',');
				// The time is always read as milliseconds and must be present. InfluxDB 2 reads it
				// in the unit of the precision parameter, nanoseconds by default, and uses the
				// server's time when it is left out.
				long t = Long.parseLong(parts.get(2));
				for (String f : split(parts.get(1), ',')) {
					List<String> kv = split(f, '=');
					Series s = new Series();
					s.measurement = unescape(key.get(0));
					for (String tag : key.subList(1, key.size())) {
						List<String> tkv = split(tag, '=');
						s.tags.put(unescape(tkv.get(0)), unescape(tkv.get(1)));
					}
					s.field = unescape(kv.get(0));
					String v = kv.get(1);
					Object value;
					if (v.startsWith("\"")) { s.type = "string"; value = unescape(v.substring(1, v.length() - 1)); }
					else if (v.endsWith("i")) { s.type = "long"; value = Long.parseLong(v.substring(0, v.length() - 1)); }
					else if (v.equals("true") || v.equals("false")) { s.type = "boolean"; value = Boolean.valueOf(v); }
					else { s.type = "double"; value = Double.parseDouble(v); }
					// A value whose type differs from the series' is stored anyway under the first
					// type; InfluxDB 2 rejects such a write as a field type conflict.
					b.computeIfAbsent(s.measurement + "," + s.tags + "," + s.field, k -> s).points.put(t, value);
				}
			}
		}
	}

	/** splits on sep outside quotes and escapes (on '=' only at the first one); keeps the escapes */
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

	// ---------- query ----------

	static String query(String flux) {
		String[] stages = flux.split("\\|>");
		Matcher from = Pattern.compile("from\\s*\\(\\s*bucket\\s*:\\s*\"([^\"]*)\"\\s*\\)").matcher(stages[0]);
		from.find();
		List<Tbl> tables = new ArrayList<>();
		synchronized (buckets) {
			// An unknown bucket gives an empty result here; InfluxDB 2 fails the query because the
			// bucket cannot be found.
			for (Series s : buckets.getOrDefault(from.group(1), new TreeMap<>()).values()) {
				Tbl t = new Tbl(s, s.type, Long.MIN_VALUE, Long.MAX_VALUE);
				s.points.forEach(t::add);
				tables.add(t);
			}
		}
		for (int i = 1; i < stages.length; i++) {
			String st = stages[i].trim();
			String fn = st.substring(0, st.indexOf('(')).trim(), args = st.substring(st.indexOf('(') + 1, st.lastIndexOf(')'));
			Map<String, String> a = new HashMap<>();
			Matcher am = ARG.matcher(args);
			while (am.find()) a.put(am.group(1), am.group(2).trim());
			List<Tbl> next = new ArrayList<>();
			switch (fn) {
			case "range": {
				long now = System.currentTimeMillis();
				long start = time(a.get("start"), now), stop = a.containsKey("stop") ? time(a.get("stop"), now) : now;
				for (Tbl t : tables) {
					Tbl n = new Tbl(t.s, t.type, start, stop);
					for (int k = 0; k < t.times.size(); k++)
						if (t.times.get(k) >= start && t.times.get(k) < stop) n.add(t.times.get(k), t.vals.get(k));
					next.add(n);
				}
				break;
			}
			case "filter": { // r["col"] == "v" [and ...]
				for (Tbl t : tables) {
					boolean all = true;
					// Only == tests are read, and all of them must hold, so a predicate using or,
					// != or other comparisons is not evaluated as Flux would.
					for (Matcher cm = FILTER.matcher(args); cm.find(); ) all &= cm.group(2).equals(column(t.s, cm.group(1)));
					if (all) next.add(t);
				}
				break;
			}
			case "window": {
				String every = a.get("every");
				for (Tbl t : tables) {
					TreeMap<Long, Tbl> wins = new TreeMap<>();
					for (int k = 0; k < t.times.size(); k++) {
						long ws = windowStart(t.times.get(k), every), we = add(ws, every);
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
			default:
				// Any other Flux function is refused with a 400 here, where InfluxDB 2 would run
				// it.
				throw new IllegalArgumentException("function " + fn + " is not served by this stand-in");
			}
			tables = next;
		}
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
			csv.append("#default,_result,,,,").append(t.hasTime ? "," : "").append(",,").append(tagDefaults).append("\r\n");
			csv.append(",result,table,_start,_stop,").append(t.hasTime ? "_time," : "").append("_value,_field,_measurement")
					.append(tagCols).append("\r\n");
			for (int k = 0; k < t.vals.size(); k++) {
				csv.append(",,").append(index).append(',').append(rfc(t.start)).append(',').append(rfc(t.stop)).append(',');
				if (t.hasTime) csv.append(rfc(t.times.get(k))).append(',');
				csv.append(cell(String.valueOf(t.vals.get(k)))).append(',').append(cell(t.s.field)).append(',').append(cell(t.s.measurement));
				for (String v : t.s.tags.values()) csv.append(',').append(cell(v));
				csv.append("\r\n");
			}
			csv.append("\r\n");
			index++;
		}
		return csv.toString();
	}

	/** sum|mean|first|last|max|min of a table's values */
	static Tbl aggregate(String fn, Tbl t) {
		Tbl n = new Tbl(t.s, fn.equals("mean") ? "double" : t.type, t.start, t.stop);
		if (t.vals.isEmpty()) return n;
		boolean numeric = t.type.equals("long") || t.type.equals("double");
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
			n.add(t.times.get(pick), t.vals.get(pick));
		}
		return n;
	}

	/** the value of a column of series s */
	static String column(Series s, String col) {
		switch (col) {
		case "_measurement": return s.measurement;
		case "_field": return s.field;
		default: return s.tags.get(col);
		}
	}

	// ---------- time (ms) ----------

	/** RFC3339 time, or a duration such as -1d relative to now */
	static long time(String v, long now) {
		return DUR.matcher(v).matches() ? add(now, v) : Instant.parse(v).toEpochMilli();
	}

	/** t + duration; months and years by the calendar (UTC) */
	static long add(long t, String dur) {
		Matcher m = DUR.matcher(dur);
		m.matches();
		long k = Long.parseLong(m.group(1));
		switch (m.group(2)) {
		case "y": return plusMonths(t, 12 * k);
		case "mo": return plusMonths(t, k);
		default: return t + k * MS.get(m.group(2));
		}
	}

	static long plusMonths(long t, long months) {
		return Instant.ofEpochMilli(t).atZone(ZoneOffset.UTC).plusMonths(months).toInstant().toEpochMilli();
	}

	/** start of the window of length every that holds t, windows aligned to the epoch (UTC) */
	static long windowStart(long t, String every) {
		Matcher m = DUR.matcher(every);
		m.matches();
		if (m.group(2).equals("mo") || m.group(2).equals("y")) {
			long len = Long.parseLong(m.group(1)) * (m.group(2).equals("y") ? 12 : 1);
			ZonedDateTime z = Instant.ofEpochMilli(t).atZone(ZoneOffset.UTC);
			long month = (z.getYear() - 1970L) * 12 + z.getMonthValue() - 1;
			return plusMonths(0, Math.floorDiv(month, len) * len);
		}
		long len = add(0, every);
		return Math.floorDiv(t, len) * len;
	}

	static String rfc(long ms) {
		return Instant.ofEpochMilli(ms).toString();
	}

	static String cell(String v) {
		return v.matches(".*[,\"\r\n].*") || v.isEmpty() ? "\"" + v.replace("\"", "\"\"") + "\"" : v;
	}

	/** the string value of key in a JSON object text */
	static String jsonString(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"").matcher(json);
		m.find();
		StringBuilder sb = new StringBuilder();
		for (int i = m.end(); i < json.length(); i++) {
			char c = json.charAt(i);
			if (c == '"') break;
			if (c != '\\') { sb.append(c); continue; }
			c = json.charAt(++i);
			switch (c) {
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'r': sb.append('\r'); break;
			case 'u': sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
