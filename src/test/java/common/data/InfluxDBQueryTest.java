package common.data;

import static org.junit.Assert.assertEquals;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.exceptions.NotFoundException;

import common.data.InfluxDBQuery.FN;
import common.data.InfluxDBQuery.TimeType;
import common.data.db.InfluxDBConnect;
import common.parameter.properties;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * 设备历史数据查询（M6）：由写入的点计算所得的行
 */
public class InfluxDBQueryTest {
	private static final long HOUR = 3600000L;
	private long now;
	private long anchor; // 当前整点

	private void write(long ts, String flow) throws Exception {
		Row dataRow = new Row();
		dataRow.put("flow", new BigDecimal(flow));
		HashMap<String, String> column_type = new HashMap<>();
		column_type.put("flow", "decimal");
		InfluxDBConnect.runSqlUpdate("M4I", 940101, 940102, dataRow, column_type, ts);
	}

	@Before
	public void writePoints() throws Exception {
		now = System.currentTimeMillis();
		anchor = now - now % HOUR;
		Properties p = properties.getYosProperties();
		try (InfluxDBClient client = InfluxDBClientFactory.create(p.getProperty("influxdb.url"), p.getProperty("influxdb.token").toCharArray())) {
			client.getDeleteApi().delete(OffsetDateTime.now().minusDays(30), OffsetDateTime.now().plusDays(1),
					"_measurement=\"940101\" AND deviceid=\"940102\"", "M4I", p.getProperty("influxdb.org"));
		} catch (NotFoundException e) {
			// 存储桶尚不存在
		}
		write(anchor - 2 * HOUR + 600000L, "3.0");
		write(anchor - HOUR + 300000L, "1.5");
		write(anchor - HOUR + 2100000L, "2.5");
		write(anchor - 72 * HOUR, "10");
	}

	private InfluxDBQuery q(long w_deviceid) {
		return new InfluxDBQuery("M4I", 940101, w_deviceid, "flow");
	}

	private static List<Object> col(Rows rows, String key) {
		List<Object> list = new ArrayList<>();
		for (Row row : rows) {
			list.add(row.get(key));
		}
		return list;
	}

	private static String fmt(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	@Test
	public void queryGivesStoredPoints() throws Exception {
		Rows rows = q(940102).setRange(TimeType.d, -1).query();
		assertEquals(Arrays.asList(3.0, 1.5, 2.5), col(rows, "value"));
		assertEquals(Arrays.asList(fmt(anchor - 2 * HOUR + 600000L), fmt(anchor - HOUR + 300000L), fmt(anchor - HOUR + 2100000L)), col(rows, "time"));
		assertEquals("flow", rows.get(0).getString("field"));
	}

	@Test
	public void queryWithFunctionOverEachRange() throws Exception {
		// setRange(Date)按东八区换算，所选时间使点不落在8小时差内
		assertEquals(Arrays.asList(7.0), col(q(940102).setRange(new Date(now - 48 * HOUR), new Date(now + 24 * HOUR)).query(FN.sum), "value"));
		assertEquals(Arrays.asList(4.25), col(q(940102).setRange(new Date(now - 96 * HOUR)).query(FN.mean), "value"));
		Rows last = q(940102).setRange(TimeType.d, -5, -2).query(FN.last);
		assertEquals(Arrays.asList(10.0), col(last, "value"));
		assertEquals(Arrays.asList(fmt(anchor - 72 * HOUR)), col(last, "time"));
		Rows max = q(940102).setRange(TimeType.d, -1).query(FN.max);
		assertEquals(Arrays.asList(3.0), col(max, "value"));
		assertEquals(Arrays.asList(fmt(anchor - 2 * HOUR + 600000L)), col(max, "time"));
	}

	@Test
	public void queryPerWindow() throws Exception {
		Rows rows = q(940102).setRange(TimeType.d, -1).query(FN.sum, TimeType.h, 1);
		assertEquals(Arrays.asList(3.0, 4.0), col(rows, "value"));
		assertEquals(Arrays.asList(fmt(anchor - 2 * HOUR), fmt(anchor - HOUR)), col(rows, "start"));
		assertEquals(Arrays.asList(fmt(anchor - HOUR), fmt(anchor)), col(rows, "stop"));
	}

	@Test
	public void unknownDeviceGivesNoRows() throws Exception {
		assertEquals(0, q(940103).setRange(TimeType.d, -1).query().size());
	}
}
