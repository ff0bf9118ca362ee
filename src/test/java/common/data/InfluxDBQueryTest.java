/*
 * Writes four flow points for a device ID that is new on each run, then checks what InfluxDBQuery
 * returns for them: raw points, single-function results, hourly window sums and the empty case.
 * All points are placed relative to the last whole hour, so the expected rows follow from the same
 * anchor. Each query is built with q, bounded with setRange and run with query, and the rows are
 * read column by column through col.
 */
package common.data;

import static org.junit.Assert.assertEquals;

import common.data.InfluxDBQuery.FN;
import common.data.InfluxDBQuery.TimeType;
import common.data.db.InfluxDBConnect;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 设备历史数据查询：由写入的点计算所得的行；每次运行用自己的设备ID
 */
public class InfluxDBQueryTest {
	private static final long HOUR = 3600000L, MINUTE = 60000L;
	/**
	 * The current time serves as device ID, so points from earlier runs never fall under this
	 * run's queries, and its negation is an ID that no run writes.
	 */
	private static final long DEVICE = System.currentTimeMillis();
	private static long anchor; // 写入时的整点
	private static long a, b, c, d;

	private static void write(long ts, String flow) throws Exception {
		Row dataRow = new Row();
		dataRow.put("flow", new BigDecimal(flow));
		HashMap<String, String> column_type = new HashMap<>();
		column_type.put("flow", "decimal");
		InfluxDBConnect.runSqlUpdate("M4I", 940101, DEVICE, dataRow, column_type, ts);
	}

	@BeforeClass
	public static void writePoints() throws Exception {
		long now = System.currentTimeMillis();
		// Rounds down to the whole hour in epoch time: at 10:37 the anchor is 10:00, so a is
		// 08:10, b 09:05, c 09:35 and d is three days before 10:00.
		anchor = now - now % HOUR;
		write(a = anchor - 2 * HOUR + 10 * MINUTE, "3.0");
		write(b = anchor - HOUR + 5 * MINUTE, "1.5");
		write(c = anchor - HOUR + 35 * MINUTE, "2.5");
		write(d = anchor - 72 * HOUR, "10");
	}

	private static InfluxDBQuery q(long w_deviceid) {
		return new InfluxDBQuery("M4I", 940101, w_deviceid, "flow");
	}

	private static List<Object> col(Rows rows, String key) {
		List<Object> list = new ArrayList<>();
		for (Row row : rows) {
			list.add(row.get(key));
		}
		return list;
	}

	/**
	 * Expected times are strings in this pattern, formatted in the default time zone in force at
	 * the call.
	 */
	private static String fmt(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	@Test
	public void queryGivesStoredPoints() throws Exception {
		// A one-day range reaches back past a, b and c but not to d, which is 72 hours old.
		Rows rows = q(DEVICE).setRange(TimeType.d, -1).query();
		assertEquals(Arrays.asList(3.0, 1.5, 2.5), col(rows, "value"));
		assertEquals(Arrays.asList(fmt(a), fmt(b), fmt(c)), col(rows, "time"));
		assertEquals("flow", rows.get(0).getString("field"));
	}

	@Test
	public void rangeByDateIsLocalTime() throws Exception {
		// 界前后各有一点：按东八区换算有误（差8小时）时结果不同
		Rows from = q(DEVICE).setRange(new Date(a + MINUTE)).query();
		assertEquals(Arrays.asList(1.5, 2.5), col(from, "value"));
		assertEquals(Arrays.asList(fmt(b), fmt(c)), col(from, "time"));
		// The range from one minute before b to one minute before c holds b only.
		Rows between = q(DEVICE).setRange(new Date(b - MINUTE), new Date(c - MINUTE)).query();
		assertEquals(Arrays.asList(1.5), col(between, "value"));
		assertEquals(Arrays.asList(fmt(b)), col(between, "time"));
		// 服务器不在东八区时范围不变
		TimeZone zone = TimeZone.getDefault();
		// This changes the JVM-wide default, so the finally block restores it and later tests
		// format times as before.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			assertEquals(Arrays.asList(1.5, 2.5), col(q(DEVICE).setRange(new Date(a + MINUTE)).query(), "value"));
			assertEquals(Arrays.asList(1.5), col(q(DEVICE).setRange(new Date(b - MINUTE), new Date(c - MINUTE)).query(), "value"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void queryWithFunction() throws Exception {
		// Days five to two back hold only d, so last returns d's value and time.
		Rows last = q(DEVICE).setRange(TimeType.d, -5, -2).query(FN.last);
		assertEquals(Arrays.asList(10.0), col(last, "value"));
		assertEquals(Arrays.asList(fmt(d)), col(last, "time"));
		// max returns 3.0 with the time of point a, not a window time.
		Rows max = q(DEVICE).setRange(TimeType.d, -1).query(FN.max);
		assertEquals(Arrays.asList(3.0), col(max, "value"));
		assertEquals(Arrays.asList(fmt(a)), col(max, "time"));
	}

	@Test
	public void queryPerWindow() throws Exception {
		// Hourly sums: the 08:00 window holds a (3.0) and the 09:00 window holds b and c
		// (1.5+2.5=4.0), and start and stop are the window bounds.
		Rows rows = q(DEVICE).setRange(TimeType.d, -1).query(FN.sum, TimeType.h, 1);
		assertEquals(Arrays.asList(3.0, 4.0), col(rows, "value"));
		assertEquals(Arrays.asList(fmt(anchor - 2 * HOUR), fmt(anchor - HOUR)), col(rows, "start"));
		assertEquals(Arrays.asList(fmt(anchor - HOUR), fmt(anchor)), col(rows, "stop"));
	}

	@Test
	public void unknownDeviceGivesNoRows() throws Exception {
		// No point carries the negated ID, so the query returns an empty Rows.
		assertEquals(0, q(-DEVICE).setRange(TimeType.d, -1).query().size());
	}
}
