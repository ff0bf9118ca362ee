/*
 * Publishes device uplinks through the broker and checks what the server stores. A data message
 * updates each parameter's last value, can acknowledge the queued command named by its msgid,
 * counts topic statistics, trims the per-topic log and writes rwtype-2 parameters to InfluxDB. A
 * rec message marks its command received. Values containing a single quote must be stored and
 * matched as they are. A device whose protocol row points at a jar compiled during the test has
 * its uplinks decoded and its resent commands encoded by that jar.
 */
package common.mq;

import static common.mq.MQTestBroker.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import beans.parameter.Parameter;

import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;

import common.data.db.InfluxDBConnect;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 设备报文：数据上报、命令回执及协议jar
 */
public class MQMessageTest {
	/**
	 * Truncated to a whole second, for example 1234567 ms becomes 1234000. The InfluxDB range [TS,
	 * TS+1000) then spans exactly that second.
	 */
	private static final long TS = System.currentTimeMillis() / 1000 * 1000;

	@BeforeClass
	public static void broker() throws Exception {
		start();
	}

	/**
	 * Recreates one parameter row for a device. rwtype is kept as given: 2 for the parameter
	 * expected in InfluxDB, 1 for one that is not.
	 */
	private static void param(long id, long w_deviceid, String param, String datatype, int rwtype) throws Exception {
		db.runSqlUpdate("delete from w_dataparam where w_dataparamid=" + id);
		db.runSqlUpdate("insert into w_dataparam(w_dataparamid,siteid,ownertable,ownerid,param,datatype,rwtype) values (" + id + ",'M4','w_device'," + w_deviceid + ",'" + param + "','" + datatype + "'," + rwtype + ")");
	}

	private static String lastvalue(long id, String expected) throws Exception {
		// The result has the form "value@time", for example "12.5@" + TS.
		return waitFor("select concat(lastvalue,'@',lastvaluetime) from w_dataparam where w_dataparamid=" + id, expected);
	}

	@Test
	public void dataIn() throws Exception {
		String data = topic(945012, "data");
		device(945012, 945001, 1);
		param(945301, 945012, "flow", "decimal(10,2)", 2);
		param(945302, 945012, "state", "varchar", 1);
		// The data payload carries this row's msgid, M4-945407, so the data message also
		// acknowledges it.
		queue(945407, 945012, "{}", 1);
		db.runSqlUpdate("delete from w_topics_statistics where topic='" + data + "'");
		db.runSqlUpdate("delete from w_device_topics_log where topic='" + data + "'");
		// Twelve old rows, ids 945500 to 945511. Adding one gives 13, trimming to 10 must drop the
		// three oldest, and the check below then finds no id under 945503.
		for (int i = 0; i < 12; i++) {
			db.runSqlUpdate("insert into w_device_topics_log(w_device_topics_logid,topic,content) values (" + (945500 + i) + ",'" + data + "','old')");
		}
		// The original setting is saved and restored in finally, after the message has been
		// handled while logging was on.
		String topiclog = Parameter.get("system_topic_log");
		db.runSqlUpdate("update sys_parameter set value='true' where parameter='system_topic_log'");
		MqttClient client = client("M4-945012", null, new LinkedBlockingQueue<>());
		String payload = "{\"ts\":" + TS + ",\"msgid\":\"M4-945407\",\"d\":{\"flow\":12.5,\"state\":\"运行\"}}";
		try {
			send(client, data, payload);
			// Waiting inside try keeps system_topic_log true until the server has processed the
			// message.
			assertEquals("12.5@" + TS, lastvalue(945301, "12.5@" + TS));
		} finally {
			db.runSqlUpdate("update sys_parameter set value='" + topiclog + "' where parameter='system_topic_log'");
			client.disconnect();
			client.close();
		}
		assertEquals("运行@" + TS, lastvalue(945302, "运行@" + TS));
		assertEquals("1@" + TS, waitFor("select concat(isreceive,'@',receivetime) from w_function_queue where w_function_queueid=945407", "1@" + TS));
		// Statistics are kept per day, so the check counts only today's row.
		assertEquals("1", waitFor("select times from w_topics_statistics where topic='" + data + "' and `date`=curdate()", "1"));
		// 日志每个topic只留最后10条
		assertEquals("10", waitFor("select count(*) from w_device_topics_log where topic='" + data + "'", "10"));
		// The row with the highest id must be the new message.
		assertEquals(payload, waitFor("select content from w_device_topics_log where topic='" + data + "' order by w_device_topics_logid desc", payload));
		assertEquals("0", waitFor("select count(*) from w_device_topics_log where w_device_topics_logid<945503 and topic='" + data + "'", "0"));
		// rwtype为2的参数写入InfluxDB
		String flux = "from(bucket: \"M4\") |> range(start: " + Instant.ofEpochMilli(TS) + ", stop: " + Instant.ofEpochMilli(TS + 1000) + ")"
				+ " |> filter(fn: (r) => r[\"_measurement\"] == \"945100\" and r[\"deviceid\"] == \"945012\")";
		Map<String, Object> values = new HashMap<>();
		// Polls InfluxDB up to 50 × 100 ms = 5 s for the write.
		for (int i = 0; i < 50 && values.isEmpty(); i++) {
			Thread.sleep(100);
			for (FluxTable table : InfluxDBConnect.runSqlQuery("M4", flux)) {
				for (FluxRecord record : table.getRecords()) {
					assertEquals(Instant.ofEpochMilli(TS), record.getTime());
					values.put(record.getField(), record.getValue());
				}
			}
		}
		// Only flow (rwtype 2) appears, as the double 12.5; state (rwtype 1) does not.
		assertEquals(Map.of("flow", 12.5), values);
	}

	@Test
	public void acks() throws Exception {
		queue(945408, 945012, "{}", 1);
		MqttClient client = client("M4-945408", null, new LinkedBlockingQueue<>());
		try {
			// A rec message sets isreceive and receivetime from its own msgid and ts.
			send(client, topic(945012, "rec"), "{\"msgid\":\"M4-945408\",\"ts\":" + TS + "}");
			assertEquals("1@" + TS, waitFor("select concat(isreceive,'@',receivetime) from w_function_queue where w_function_queueid=945408", "1@" + TS));
		} finally {
			client.disconnect();
			client.close();
		}
	}

	@Test
	public void quotes() throws Exception {
		// Contains a single quote in the device segment, so the topic statistics must store it as
		// text.
		String rec = "wateraffairs/M4/O'Brien/rec";
		device(945017, 945001, 1);
		param(945305, 945017, "state", "varchar", 1);
		queue(945410, 945017, "{}", 1);
		// The doubled quote in SQL stores a msgid with one quote in it.
		db.runSqlUpdate("update w_function_queue set msgid='O''Brien' where w_function_queueid=945410");
		db.runSqlUpdate("delete from w_topics_statistics where topic='wateraffairs/M4/O''Brien/rec'");
		MqttClient client = client("M4-945017", null, new LinkedBlockingQueue<>());
		try {
			// The data value, the rec msgid and the rec topic each contain a single quote, and all
			// three checks below must still match.
			send(client, topic(945017, "data"), "{\"ts\":" + TS + ",\"d\":{\"state\":\"O'Brien\"}}");
			send(client, rec, "{\"msgid\":\"O'Brien\",\"ts\":" + TS + "}");
			assertEquals("O'Brien@" + TS, lastvalue(945305, "O'Brien@" + TS));
			assertEquals("1@" + TS, waitFor("select concat(isreceive,'@',receivetime) from w_function_queue where w_function_queueid=945410", "1@" + TS));
			assertEquals("1", waitFor("select times from w_topics_statistics where topic='wateraffairs/M4/O''Brien/rec'", "1"));
		} finally {
			client.disconnect();
			client.close();
		}
	}

	/** 测试用协议jar：上行报文为"ts;参数=值;..."，下行编码为"msgid;参数=值;..." */
	private static File protocolJar() throws Exception {
		// Writes a protocol class to a temp dir and compiles it against MQDatas. receive reads
		// "ts;k=v;..." with ts in ms and BigDecimal values. publish writes the msgid, then entries
		// sorted by key.
		Path dir = Files.createTempDirectory("m4protocol");
		Path source = dir.resolve("MsgProtocol.java");
		Files.write(source, ("import common.mq.MQDatas;import java.nio.charset.StandardCharsets;public class MsgProtocol{"
				+ "public MQDatas receive(String topic,byte[] payload,MQDatas datas){String[] p=new String(payload,StandardCharsets.UTF_8).split(\";\");"
				+ "MQDatas.MQData d=datas.createMQData(Long.parseLong(p[0]));for(int i=1;i<p.length;i++){String[] kv=p[i].split(\"=\");d.put(kv[0],new java.math.BigDecimal(kv[1]));}return datas;}"
				+ "public byte[] publish(String topic,MQDatas.MQData data){StringBuilder s=new StringBuilder(data.getMsgid());"
				+ "new java.util.TreeMap<>(data).forEach((k,v)->s.append(';').append(k).append('=').append(v));return s.toString().getBytes(StandardCharsets.UTF_8);}}").getBytes(StandardCharsets.UTF_8));
		// The classpath is wherever MQDatas was loaded from, so the generated class compiles
		// against the same types.
		String classes = new File(MQDatas.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The system compiler returns 0 on success. Any other value fails the test before a jar is
		// built.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d", dir.toString(), source.toString()));
		File jar = dir.resolve("protocol.jar").toFile();
		// The jar holds only MsgProtocol.class at its root, with no manifest.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("MsgProtocol.class"));
			out.write(Files.readAllBytes(dir.resolve("MsgProtocol.class")));
		}
		return jar;
	}

	@Test
	public void protocolJarDevice() throws Exception {
		File jar = protocolJar();
		device(945013, 945002, 1);
		// This protocol row (issystem 0) points at the new jar. Device 945013 uses id 945002 in
		// place of the system protocol 945001.
		db.runSqlUpdate("replace into sys_msgprotocol(sys_msgprotocolid,protocoltype,issystem,jarpath) values (945002,'mqtt',0,'" + jar.getAbsolutePath() + "')");
		param(945304, 945013, "flow", "double", 2);
		// 上线时重发未接收的命令，经协议jar编码
		queue(945409, 945013, "{\"valve\":1,\"speed\":30}", 0);
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		MqttClient client = client("M4-945013", topic(945013, "cmd"), received);
		try {
			// A plain-text "ts;flow=3.5" uplink that only the jar's receive can parse.
			send(client, topic(945013, "data"), TS + ";flow=3.5");
			assertEquals("3.5@" + TS, lastvalue(945304, "3.5@" + TS));
			// The jar sorts keys with a TreeMap, so speed comes before valve after the msgid:
			// "M4-945409;speed=30;valve=1".
			assertEquals("M4-945409;speed=30;valve=1", received.poll(10, SECONDS));
			// 用后关闭协议jar
			for (File fd : new File("/proc/self/fd").listFiles()) {
				assertNotEquals(jar.getCanonicalPath(), fd.getCanonicalPath());
			}
		} finally {
			client.disconnect();
			client.close();
		}
	}
}
