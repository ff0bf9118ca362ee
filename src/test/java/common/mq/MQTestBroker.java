/*
 * Test fixtures for both MQ test classes. The first start() launches one in-process ActiveMQ
 * broker with OpenWire and MQTT connectors on free ports. It briefly registers the broker as
 * sys_mq row 945001 so ClientMQTT.MQinit connects, then waits for the server's own connection to
 * be seen. The helpers seed device, topic and command-queue rows for site M4, connect Paho clients
 * as devices, publish at QoS 1, and poll queries until they reach an expected value. client() uses
 * the address start() saved, so start() must run first.
 */
package common.mq;

import common.data.Rows;
import common.data.db.DBConnect;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;

import org.apache.activemq.broker.BrokerService;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * 测试用：进程内ActiveMQ（openwire+mqtt，顾问消息开启），按InitServlet的方式由sys_mq行945001启动ClientMQTT；站点M4的设备数据
 */
class MQTestBroker {
	static final long SYS_MQID = 945001;
	static final DBConnect db = new DBConnect();
	/**
	 * Holds the MQTT address. It is set only after a successful start, so a failed start leaves it
	 * null and the next call tries again.
	 */
	static String mqtt;

	static synchronized void start() throws Exception {
		if (mqtt != null) {
			return;
		}
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the OS choose a free port. The real ports are read back from the connectors
		// below.
		broker.addConnector("tcp://127.0.0.1:0");
		broker.addConnector("mqtt://127.0.0.1:0");
		broker.start();
		broker.waitUntilStarted();
		String tcp = "tcp://127.0.0.1:" + broker.getTransportConnectors().get(0).getConnectUri().getPort();
		String address = "tcp://127.0.0.1:" + broker.getTransportConnectors().get(1).getConnectUri().getPort();
		db.runSqlUpdate("delete from sys_mq where sys_mqid=" + SYS_MQID);
		db.runSqlUpdate("insert into sys_mq(sys_mqid,address,jmxaddress,username,password) values (" + SYS_MQID + ",'" + address + "','" + tcp + "','admin','admin')");
		try {
			// The sys_mq row exists only while MQinit reads it. finally removes it even if init
			// fails.
			ClientMQTT.MQinit();
		} finally {
			db.runSqlUpdate("delete from sys_mq where sys_mqid=" + SYS_MQID);
		}
		// 连接监控就绪：已收到服务端自身连接的顾问消息
		for (int i = 0; i < 100 && !ClientMQTT.connectClientIDMap().contains("WAServer"); i++) {
			Thread.sleep(100);
		}
		mqtt = address;
	}

	/** 设备id的数据：序列号M4-id，产品945100，data/cmd topic登记为id+100、id+200 */
	static void device(long id, long sys_msgprotocolid, int isfeedback) throws Exception {
		// Rebuilds the device from scratch. For id 945011, the data and cmd topic rows get ids
		// 945111 and 945211, and the serial number is M4-945011.
		db.runSqlUpdate("delete from w_device where w_deviceid=" + id);
		db.runSqlUpdate("delete from w_device_topics where w_device_topicsid in (" + (id + 100) + "," + (id + 200) + ")");
		db.runSqlUpdate("insert into w_device(w_deviceid,siteid,serialnumber,w_productid,sys_msgprotocolid,isused,isfeedback,status) values (" + id + ",'M4','M4-" + id + "',945100," + sys_msgprotocolid + ",1," + isfeedback + ",'离线')");
		db.runSqlUpdate("insert into w_device_topics(w_device_topicsid,siteid,w_deviceid,topic) values (" + (id + 100) + ",'M4'," + id + ",'" + topic(id, "data") + "'),(" + (id + 200) + ",'M4'," + id + ",'" + topic(id, "cmd") + "')");
		// replace into keeps the system protocol row 945001 present, so every call leaves the same
		// row.
		db.runSqlUpdate("replace into sys_msgprotocol(sys_msgprotocolid,protocoltype,issystem) values (945001,'mqtt',1)");
	}

	/**
	 * For example, topic(945011, "cmd") is "wateraffairs/M4/M4-945011/cmd".
	 */
	static String topic(long id, String kind) {
		return "wateraffairs/M4/M4-" + id + "/" + kind;
	}

	/** 下发队列行 */
	static void queue(long id, long w_deviceid, String params, int sendcount) throws Exception {
		// The msgid is "M4-" plus the row id, which the tests compare against the msgid in each
		// published message.
		db.runSqlUpdate("delete from w_function_queue where w_function_queueid=" + id);
		db.runSqlUpdate("insert into w_function_queue(w_function_queueid,siteid,w_deviceid,topic,params,msgid,sendcount) values (" + id + ",'M4'," + w_deviceid + ",'" + topic(w_deviceid, "cmd") + "','" + params + "','M4-" + id + "'," + sendcount + ")");
	}

	/** 模拟设备：以clientid连接，订阅topic（可空），收到的报文放入received */
	static MqttClient client(String clientid, String topic, BlockingQueue<String> received) throws Exception {
		// MemoryPersistence keeps the client's in-flight state in memory only.
		MqttClient client = new MqttClient(mqtt, clientid, new MemoryPersistence());
		client.setCallback(new MqttCallback() {
			public void messageArrived(String t, MqttMessage message) {
				// Every message, whatever its topic, is queued as UTF-8 text for the test to poll.
				received.add(new String(message.getPayload(), StandardCharsets.UTF_8));
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}

			public void connectionLost(Throwable cause) {
			}
		});
		client.connect();
		if (topic != null) {
			client.subscribe(topic, 1);
		}
		return client;
	}

	static void send(MqttClient client, String topic, String payload) throws Exception {
		// QoS 1, not retained, so a later subscriber does not receive an old message.
		client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
	}

	/** 等待查询第一行第一列的值等于expected（至多15秒），返回最后的值 */
	static String waitFor(String sql, String expected) throws Exception {
		String value = null;
		for (int i = 0; i < 150; i++) {
			Rows rows = db.runSqlQuery(sql);
			value = rows.isEmpty() ? null : String.valueOf(rows.get(0).values().iterator().next());
			if (String.valueOf(expected).equals(value)) {
				break;
			}
			Thread.sleep(100);
		}
		return value;
	}
}
