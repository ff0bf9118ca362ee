/*
 * Writes rows as InfluxDB points through InfluxDBConnect.runSqlUpdate and reads them back with a
 * Flux query. It checks the field types chosen from the column types, and that a bad value stops
 * the write. The measurement is the product ID, deviceid is a tag, and every point uses TS.
 */
package common.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;

import common.YosException;
import common.data.Row;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * InfluxDB写入：一行数据一个点及字段类型
 */
public class InfluxDBConnectTest {
	// 固定时间，重跑时覆盖同一个点
	private static final long TS = 1700000000000L;

	/**
	 * Collects the field values of product w_productid and device 940002 between 22:00 and 00:00
	 * UTC, the two hours around TS, and asserts that each record carries TS.
	 */
	private Map<String, Object> read(long w_productid) throws YosException {
		Map<String, Object> values = new HashMap<>();
		for (FluxTable table : InfluxDBConnect.runSqlQuery("M4I", "from(bucket: \"M4I\") |> range(start: 2023-11-14T22:00:00Z, stop: 2023-11-15T00:00:00Z)"
				+ " |> filter(fn: (r) => r[\"_measurement\"] == \"" + w_productid + "\" and r[\"deviceid\"] == \"940002\")")) {
			for (FluxRecord record : table.getRecords()) {
				assertEquals(Instant.ofEpochMilli(TS), record.getTime());
				values.put(record.getField(), record.getValue());
			}
		}
		return values;
	}

	@Test
	public void writesOnePointTypedByDatatype() throws YosException {
		// 值的形式同fastjson解析设备报文所得
		Row dataRow = new Row();
		dataRow.put("flow", new BigDecimal("12.5"));
		dataRow.put("count", "7");
		dataRow.put("open", 1);
		dataRow.put("state", "运行");
		HashMap<String, String> column_type = new HashMap<>();
		column_type.put("flow", "decimal(10,2)");
		column_type.put("count", "INT");
		column_type.put("open", "bool");
		column_type.put("state", "varchar");
		InfluxDBConnect.runSqlUpdate("M4I", 940001, 940002, dataRow, column_type, TS);

		// Type names match regardless of case and size suffix: decimal(10,2) gives a double, INT
		// turns the string 7 into a long, bool turns 1 into true, and varchar keeps the text.
		assertEquals(Map.of("flow", 12.5, "count", 7L, "open", true, "state", "运行"), read(940001));
	}

	@Test
	public void nonNumericValueRefusesThePoint() throws YosException {
		HashMap<String, String> column_type = new HashMap<>();
		column_type.put("flow", "double");
		column_type.put("count", "integer");
		Row dataRow = new Row();
		dataRow.put("flow", 1.5);
		InfluxDBConnect.runSqlUpdate("M4I", 940003, 940002, dataRow, column_type, TS);
		dataRow.put("flow", 2.5);
		dataRow.put("count", "abc");
		try {
			// count is not numeric, so the whole point is refused and flow keeps 1.5 from the
			// first write instead of 2.5.
			InfluxDBConnect.runSqlUpdate("M4I", 940003, 940002, dataRow, column_type, TS);
			fail();
		} catch (YosException e) {
			assertEquals("参数count的值不是数值：abc", e.getMessage());
		}
		assertEquals(Map.of("flow", 1.5), read(940003));
	}

	@Test(expected = YosException.class)
	public void queryErrorBecomesYosException() throws YosException {
		// 未知函数的查询被InfluxDB拒绝
		InfluxDBConnect.runSqlQuery("M4I", "from(bucket: \"M4I\") |> range(start: -1h) |> nosuchfunction()");
	}
}
