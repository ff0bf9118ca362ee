/*
 * Reads and writes device data in InfluxDB through one lazily created client configured from
 * yos.properties. A write turns one device's parameter values into a single point with measurement
 * w_productid and tag deviceid. Each field is typed by its declared data type, and the point goes
 * to the bucket named by the site ID. Queries run the caller's Flux string as given.
 */
package common.data.db;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.domain.WritePrecision;
import com.influxdb.client.write.Point;
import com.influxdb.exceptions.InfluxException;
import com.influxdb.query.FluxTable;

import common.YosException;
import common.data.Row;
import common.parameter.properties;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * <b>InfluxDB时序数据库</b>
 * 
 * <p>存储桶为站点siteid，测量为产品w_productid，标签deviceid为设备w_deviceid，字段为参数名；地址、组织及令牌取自yos.properties</p>
 */
public class InfluxDBConnect {
	private static InfluxDBClient client;

	/**
	 * Created on first use and shared by all callers; synchronized so that concurrent first calls
	 * create only one client.
	 */
	static synchronized InfluxDBClient getClient() {
		if (client == null) {
			Properties p = properties.getYosProperties();
			client = InfluxDBClientFactory.create(p.getProperty("influxdb.url"),
					p.getProperty("influxdb.token", "").toCharArray(), p.getProperty("influxdb.org"));
		}
		return client;
	}

	/**
	 * <b>执行Flux查询</b>
	 * 
	 * @param siteid 站点（存储桶已写在Flux中）
	 * @param flux   Flux语句
	 */
	public static List<FluxTable> runSqlQuery(String siteid, String flux) throws YosException {
		try {
			// siteid is used only to label the error message.
			return getClient().getQueryApi().query(flux);
		} catch (InfluxException e) {
			throw new YosException("InfluxDB查询错误(" + siteid + ")：" + e.getMessage());
		}
	}

	/**
	 * <b>写入一个数据点</b>
	 * 
	 * @param dataRow     参数名及值
	 * @param column_type 参数名及数据类型(w_dataparam.datatype)，决定字段按整数、小数、布尔或字符串写入
	 * @param ts          数据时间，毫秒
	 */
	public static void runSqlUpdate(String siteid, long w_productid, long w_deviceid, Row dataRow,
			HashMap<String, String> column_type, long ts) throws YosException {
		Point point = Point.measurement(String.valueOf(w_productid)).addTag("deviceid", String.valueOf(w_deviceid))
				.time(ts, WritePrecision.MS);
		for (String key : dataRow.keySet()) {
			if (dataRow.get(key) == null) {
				continue;
			}
			// Example: "DECIMAL(10,2)" is lowercased, the text from "(" is cut to leave "decimal",
			// and the value is written as a double. A missing or unknown type writes the value as
			// text.
			String datatype = column_type.get(key) == null ? "" : column_type.get(key).toLowerCase();
			// 去掉长度及精度，如decimal(10,2)
			if (datatype.contains("(")) {
				datatype = datatype.substring(0, datatype.indexOf("("));
			}
			switch (datatype.trim()) {
			case "int":
			case "integer":
			case "long":
			case "bigint":
			case "smallint":
			case "tinyint":
				// Integer types go through BigDecimal.longValue, so "3.9" is written as 3. A value
				// that does not parse makes getNumber throw, and nothing is written.
				point.addField(key, getNumber(dataRow, key).longValue());
				break;
			case "decimal":
			case "double":
			case "float":
			case "number":
			case "numeric":
				point.addField(key, getNumber(dataRow, key).doubleValue());
				break;
			case "bool":
			case "boolean":
				point.addField(key, dataRow.getBoolean(key));
				break;
			default:
				point.addField(key, dataRow.getString(key));
			}
		}
		// If every value was null, the point has no fields and the call returns without writing.
		if (!point.hasFields()) {
			return;
		}
		try {
			getClient().getWriteApiBlocking().writePoint(siteid,
					properties.getYosProperties().getProperty("influxdb.org"), point);
		} catch (InfluxException e) {
			throw new YosException("InfluxDB写入错误(" + siteid + ")：" + e.getMessage());
		}
	}

	private static BigDecimal getNumber(Row dataRow, String key) throws YosException {
		// Booleans become 1 or 0 through Row.getBigDecimal. Any other value must parse as a number
		// here, whereas Row would quietly turn it into 0.
		if (dataRow.get(key) instanceof Boolean) {
			return dataRow.getBigDecimal(key);
		}
		try {
			return new BigDecimal(dataRow.getString(key).trim());
		} catch (NumberFormatException e) {
			throw new YosException("参数" + key + "的值不是数值：" + dataRow.getString(key));
		}
	}
}
