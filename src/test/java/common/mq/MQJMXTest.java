package common.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

/**
 * 消息服务统计：经yos.properties的JMX地址及账号读scripts/services.sh启动的ActiveMQ
 */
public class MQJMXTest {
	@Test
	public void brokerStatistics() throws Exception {
		MQJMX jmx = new MQJMX();
		// Baselines are taken before connecting, so the assertions check the change, not absolute
		// counts.
		long connections = jmx.getCurrentConnectionsCount();
		long consumers = jmx.getTotalConsumerCount();
		Connection connection = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616").createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// JMS topic names use dots where the MQTT topics use slashes.
			Topic topic = session.createTopic("wateraffairs.M4.M4-945018.data");
			session.createConsumer(topic);
			session.createProducer(topic).send(session.createTextMessage("{}"));
			assertEquals(connections + 1, jmx.getCurrentConnectionsCount());
			assertEquals(consumers + 1, jmx.getTotalConsumerCount());
			// getTopics returns ObjectNames, so the topic is matched on its destinationName key
			// property.
			assertTrue(Arrays.stream(jmx.getTopics()).anyMatch(name -> "wateraffairs.M4.M4-945018.data".equals(name.getKeyProperty("destinationName"))));
		} finally {
			connection.close();
		}
	}
}
