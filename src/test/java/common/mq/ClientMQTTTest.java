/*
 * Checks how ClientMQTT handles a device's link to the in-process broker that MQTestBroker starts.
 * A Paho client acts as the device, using the device's serial number as its client id. On connect,
 * the server marks the device online and resends its unreceived queued commands. On disconnect, it
 * marks the device offline and invalidates rows already sent twice or more. Other tests cover
 * publishing one queue row, devices that never acknowledge, devices that are not connected, and
 * subscribe, unsubscribe and disconnect on the server's own connection. The server reacts
 * asynchronously, so checks poll the database through waitFor.
 */
package common.mq;

import static common.mq.MQTestBroker.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MQ连接：设备上下线，命令下发及订阅、退订、断开
 */
public class ClientMQTTTest {
	/**
	 * start() returns at once if a broker is already up, so this class and MQMessageTest share one
	 * broker and one server connection.
	 */
	@BeforeClass
	public static void broker() throws Exception {
		start();
	}

	/**
	 * Packs a queue row into "issend,sendcount,isreceive,sendtime-set", so "1,1,0,1" means sent
	 * once, not acknowledged, send time recorded. It reads once without polling, and get(0) throws
	 * if the row is missing.
	 */
	private static String queueState(long id) throws Exception {
		return db.runSqlQuery("select concat(issend,',',sendcount,',',isreceive,',',lastsendtime is not null) v from w_function_queue where w_function_queueid=" + id).get(0).getString("v");
	}

	@Test
	public void onlineAndOffline() throws Exception {
		// isfeedback 1 means the device is expected to acknowledge, so a send alone leaves
		// isreceive at 0.
		device(945011, 945001, 1);
		// Row 945401 starts at sendcount 0 and 945402 at 2. Both are resent on connect, which
		// leaves 945401 at 1 and 945402 above 2, so only 945402 passes the invalidation threshold
		// when the device goes offline.
		queue(945401, 945011, "{\"valve\":1}", 0);
		queue(945402, 945011, "{\"valve\":0}", 2);
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		MqttClient client = client("M4-945011", topic(945011, "cmd"), received);
		assertEquals("在线", waitFor("select status from w_device where w_deviceid=945011", "在线"));
		// 上线后重发未接收的命令
		Set<String> msgids = new HashSet<>();
		// The two resent commands may arrive in either order, so their msgids are compared as a
		// set.
		msgids.add(JSONObject.parseObject(received.poll(10, SECONDS)).getString("msgid"));
		msgids.add(JSONObject.parseObject(received.poll(10, SECONDS)).getString("msgid"));
		assertEquals(Set.of("M4-945401", "M4-945402"), msgids);
		// After the resend, the row went from sendcount 0 to 1 with issend and send time set, but
		// isreceive stays 0 because the device sent nothing back.
		assertEquals("1,1,0,1", waitFor("select concat(issend,',',sendcount,',',isreceive,',',lastsendtime is not null) from w_function_queue where w_function_queueid=945401", "1,1,0,1"));

		// Closing the device connection is what triggers the offline handling checked below.
		client.disconnect();
		client.close();
		// 离线：发送2次及以上仍未接收的失效
		assertEquals("1", waitFor("select invalid from w_function_queue where w_function_queueid=945402", "1"));
		assertEquals("离线", waitFor("select status from w_device where w_deviceid=945011", "离线"));
		// Checked after the offline status appears, so by then the invalidation pass has run and
		// left this sendcount-1 row valid.
		assertEquals("0", waitFor("select invalid from w_function_queue where w_function_queueid=945401", "0"));
	}

	@Test
	public void commands() throws Exception {
		device(945014, 945001, 1);
		// Removed before the device connects, so the resend on connect cannot pick up a stale copy
		// of the row.
		db.runSqlUpdate("delete from w_function_queue where w_function_queueid=945403");
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		MqttClient client = client("M4-945014", topic(945014, "cmd"), received);
		try {
			assertEquals("在线", waitFor("select status from w_device where w_deviceid=945014", "在线"));
			// If the row were inserted before the connect resend finished, it could be sent twice
			// and sendcount would read 2 instead of 1.
			Thread.sleep(2000);// 上线后的重发已过
			queue(945403, 945014, "{\"valve\":1,\"speed\":30}", 0);
			ClientMQTT.publish(945403);
			// The published message carries the row's msgid and wraps the row's params under "d".
			JSONObject msg = JSONObject.parseObject(received.poll(10, SECONDS));
			assertEquals("M4-945403", msg.getString("msgid"));
			assertEquals(JSONObject.parseObject("{\"valve\":1,\"speed\":30}"), msg.getJSONObject("d"));
			assertEquals("1,1,0,1", queueState(945403));
		} finally {
			client.disconnect();
			client.close();
		}
	}

	@Test
	public void commandWithoutFeedbackOrToOfflineDevice() throws Exception {
		// Device 945015 has isfeedback 0 and gets a client. Device 945016 expects feedback but
		// never connects.
		device(945015, 945001, 0);
		device(945016, 945001, 1);
		db.runSqlUpdate("delete from w_function_queue where w_function_queueid=945404");
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		MqttClient client = client("M4-945015", topic(945015, "cmd"), received);
		try {
			assertEquals("在线", waitFor("select status from w_device where w_deviceid=945015", "在线"));
			Thread.sleep(2000);
			queue(945404, 945015, "{\"valve\":1}", 0);
			queue(945405, 945016, "{\"valve\":1}", 0);
			// 设备不回执：发出即记为已接收，接收时间为报文ts
			ClientMQTT.publish(945404);
			// The server's own ts field from the message is what should land in receivetime.
			String ts = JSONObject.parseObject(received.poll(10, SECONDS)).getString("ts");
			assertEquals("1,1,1,1", queueState(945404));
			assertEquals(ts, waitFor("select receivetime from w_function_queue where w_function_queueid=945404", ts));
			// 设备未连接：不发送
			ClientMQTT.publish(945405);
			// Nothing is connected under 945016's serial, so all four fields stay at zero.
			assertEquals("0,0,0,0", queueState(945405));
		} finally {
			client.disconnect();
			client.close();
		}
	}

	@Test
	public void subscribeUnsubscribeDisconnect() throws Exception {
		// extra is not among the server's topics until subscribed here. rec matches the
		// wateraffairs/+/+/rec filter that the finally block restores.
		String extra = "m4/945406/extra", rec = topic(945406, "rec");
		// Clears counters so each topic's times starts at 1.
		db.runSqlUpdate("delete from w_topics_statistics where topic in ('" + extra + "','" + rec + "')");
		MqttClient client = client("M4-945406", null, new LinkedBlockingQueue<>());
		// connectionMap holds the server's MqttClient for each sys_mq id. It is kept so the
		// finally block can restore it.
		MqttClient link = ClientMQTT.connectionMap.get(SYS_MQID);
		try {
			ClientMQTT.subscribe(SYS_MQID, extra, 1);
			send(client, extra, "{}");
			assertEquals("1", waitFor("select times from w_topics_statistics where topic='" + extra + "'", "1"));
			ClientMQTT.unsubscribe(SYS_MQID, extra);
			// Both messages come from one client at QoS 1. Once rec's count reaches 1, the earlier
			// extra message would already have been counted had the server still been subscribed.
			send(client, extra, "{}");
			send(client, rec, "{}");
			assertEquals("1", waitFor("select times from w_topics_statistics where topic='" + rec + "'", "1"));
			assertEquals("1", waitFor("select times from w_topics_statistics where topic='" + extra + "'", "1"));

			ClientMQTT.disconnect(SYS_MQID);
			assertFalse(link.isConnected());
		} finally {
			client.disconnect();
			client.close();
			// Other tests depend on this shared connection. The code waits up to 10 s (100 × 100
			// ms) for the reconnect, then sets the two wildcard subscriptions again.
			if (!link.isConnected()) {
				link.reconnect();
				for (int i = 0; i < 100 && !link.isConnected(); i++) {
					Thread.sleep(100);
				}
				link.subscribe("wateraffairs/+/+/data", 1);
				link.subscribe("wateraffairs/+/+/rec", 1);
			}
		}
	}
}
