/*
 * Keeps one Paho MQTT client per sys_mq row, keyed by sys_mqid, and uses these clients to
 * subscribe, unsubscribe and publish. MQinit connects each client and starts a watcher per broker
 * on the ActiveMQ connection advisory topic. Those events fill the connectionId-to-clientid and
 * clientid-to-sys_mqid maps and a per-client online count, update w_device status, and on first
 * connect resend pending w_function_queue rows. Publishing resolves a device's broker through
 * those maps, encodes the payload with msgConvert, and can log it to w_device_topics_log. MQinit
 * must run before any other call can act.
 */
package common.mq;

import beans.parameter.Parameter;

import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.YosException;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;
import common.data.db.DBConnect;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.RemoveInfo;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class ClientMQTT {
    /**
     * Filled only by MQinit; subscribe, unsubscribe, publish and disconnect silently do nothing
     * for a sys_mqid that is not present.
     */
    public static ConcurrentHashMap<Long, MqttClient> connectionMap = new ConcurrentHashMap<>();

    //转义SQL字符串字面量中的特殊字符
    private static String sqlValue(String value) {
        // Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal,
        // e.g. O'Neil becomes O''Neil; null is returned unchanged.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Subscribes topics in list order at one qos; an exception stops the loop at the failing
     * topic, leaves earlier topics subscribed, and is only printed.
     */
    public static void subscribe(long sys_mqid, ArrayList<String> topicList, int qos) {
        try {
            if (connectionMap.containsKey(sys_mqid)) {
                for (String topics : topicList) {
                    connectionMap.get(sys_mqid).subscribe(topics, qos);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void subscribe(long sys_mqid, String topics, int qos) {
        ArrayList<String> list = new ArrayList<>();
        list.add(topics);
        subscribe(sys_mqid, list, qos);
    }

    public static void unsubscribe(long sys_mqid, String topic) {
        try {
            if (connectionMap.containsKey(sys_mqid)) {
                connectionMap.get(sys_mqid).unsubscribe(topic);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads one queued command joined with its device, rebuilds an MQData from the params JSON
     * plus msgid, and publishes it to the device's serial number as client id. Nothing is written
     * when publish returns false, so the row keeps isreceive=0 and is picked up by the resend
     * after the device's next connect.
     */
    public static void publish(long w_function_queueid) {
        try {
            Rows rows = new DBConnect().runSqlQuery("select t1.topic,t1.params,t1.msgid,t2.serialnumber,t2.isfeedback from w_function_queue t1 inner join w_device t2 on t1.siteid=t2.siteid and t1.w_deviceid=t2.w_deviceid where t1.w_function_queueid=" + w_function_queueid);
            for (Row row : rows) {
                String topic = row.getString("topic");
                JSONObject params = row.getJSONObject("params");
                String msgid = row.getString("msgid");
                String serialnumber = row.getString("serialnumber");
                boolean isfeedback = row.getBoolean("isfeedback");

                // The message timestamp is the current time in milliseconds; for devices without
                // isfeedback it is also stored as receivetime.
                MQDatas.MQData mqData = new MQDatas().createMQData(Calendar.getInstance().getTimeInMillis());
                mqData.setMsgid(msgid);
                // A null params column throws here, is caught below, and the row is left
                // untouched.
                for (String key : params.keySet()) {
                    mqData.put(key, params.get(key));
                }

                if (publish(serialnumber, topic, mqData)) {
                    // Feedback devices only get sendcount incremented and isreceive left as it is;
                    // others are marked received at once with sendcount fixed at 1.
                    if (isfeedback) {
                        new DBConnect().runSqlUpdate("update w_function_queue set issend=1,sendcount=sendcount+1,lastsendtime=now() where w_function_queueid=" + w_function_queueid);
                    } else {
                        new DBConnect().runSqlUpdate("update w_function_queue set issend=1,sendcount=1,isreceive=1,receivetime='" + mqData.getTs() + "',lastsendtime=now() where w_function_queueid=" + w_function_queueid);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Uses QoS 1 without retain.
     */
    public static boolean publish(String clientid, String topic, MQDatas.MQData mqData) throws Exception {
        return publish(clientid, topic, mqData, 1, false);
    }

    /**
     * Sends only when the client id was seen connecting on a broker that has a live client;
     * getConnectClientMQID returns 0 for unknown ids, which the sys_mqid <= 0 check rejects. Any
     * exception returns false, including one in the logging step after the message was already
     * published.
     */
    public static boolean publish(String clientid, String topic, MQDatas.MQData mqData, int qos, boolean retain) {
        try {
            long sys_mqid = getConnectClientMQID(clientid);
            if (!connectionMap.containsKey(sys_mqid) || !connectClientIDMap.containsValue(clientid) || sys_mqid <= 0) {
                return false;
            } else {
                MqttMessage mqttMessage = new MqttMessage();
                mqttMessage.setQos(qos);
                mqttMessage.setRetained(retain);
                byte[] msg = msgConvert(topic, mqData);
                mqttMessage.setPayload(msg);

                connectionMap.get(sys_mqid).publish(topic, mqttMessage);

                // Logging is switched by the system_topic_log parameter, compared
                // case-insensitively with true.
                if (Parameter.get("system_topic_log").equalsIgnoreCase("true")) {
                    BaseClass baseClass = new BaseClass();
                    InsertSQL rowInsert = SQLFactory.createInsertSQL(baseClass.dbConnect, "w_device_topics_log");
                    rowInsert.setValue("w_device_topics_logid", baseClass.createTableID("w_device_topics_log"));
                    rowInsert.setValue("topic", topic);
                    rowInsert.setValue("content", new String(msg, StandardCharsets.UTF_8));
                    rowInsert.setDateValue("createdate");
                    rowInsert.insert();

                    // Deletes every log row for this topic except the ten with the highest ids:
                    // the left join leaves t2 null for rows outside the newest ten. With ids 1 to
                    // 12 for one topic, rows 1 and 2 are removed.
                    baseClass.dbConnect.runSqlUpdate("delete t1 from w_device_topics_log t1 \n" +
                            "left join (select w_device_topics_logid from w_device_topics_log where topic='" + sqlValue(topic) + "' order by w_device_topics_logid desc limit 10) t2 on t1.w_device_topics_logid=t2.w_device_topics_logid\n" +
                            "where t1.topic='" + sqlValue(topic) + "' and t2.w_device_topics_logid is null");
                }

                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Picks the encoding from the first active mqtt protocol linked to a device that owns the
     * topic. System protocols produce JSON with ts, msgid and d, where d is the serialized MQData.
     * Others load class MsgProtocol from the protocol's jar and call its publish(String, MQData)
     * for the bytes. No matching row, or any error, falls back to plain JSON of mqData.
     */
    private static byte[] msgConvert(String topic, MQDatas.MQData mqData) {
        try {
            Rows w_deviceRows = new DBConnect().runSqlQuery("select t3.issystem,t3.jarpath from w_device_topics t1 inner join w_device t2 on t1.siteid=t2.siteid and t1.w_deviceid=t2.w_deviceid inner join sys_msgprotocol t3 on t2.sys_msgprotocolid=t3.sys_msgprotocolid and t3.protocoltype='mqtt' where t2.isused=1 and t1.topic='" + sqlValue(topic) + "'");
            Iterator<Row> iterator = w_deviceRows.iterator();
            if (iterator.hasNext()) {
                Row w_deviceRow = iterator.next();
                boolean issystem = w_deviceRow.getBoolean("issystem");

                if (issystem) {
                    //json转byte[]
                    JSONObject object = new JSONObject();
                    object.put("ts", mqData.getTs());
                    object.put("msgid", mqData.getMsgid());
                    object.put("d", JSONObject.toJSON(mqData));
                    return object.toJSONString().getBytes(StandardCharsets.UTF_8);
                } else {
                    String jarpath = w_deviceRow.getString("jarpath");
                    if(System.getProperty("os.name").contains("Windows")){
                        jarpath = "file:/" + jarpath;
                    } else {
                        jarpath = "file://" + jarpath;
                    }
                    //从协议jar中加载MsgProtocol类进行编码，用后关闭类加载器
                    try (URLClassLoader loader = new URLClassLoader(new URL[]{new URL(jarpath)}, ClientMQTT.class.getClassLoader())) {
                        // MsgProtocol is looked up in the default package, and initialize=true
                        // runs its static initializers.
                        Class protocolClass = Class.forName("MsgProtocol", true, loader);

                        Object instance = protocolClass.newInstance();
                        Method method = protocolClass.getDeclaredMethod("publish", String.class, MQDatas.MQData.class);
                        return (byte[]) method.invoke(instance, new Object[]{topic, mqData});
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return JSONObject.toJSONString(mqData).getBytes(StandardCharsets.UTF_8);
    }

    //key: connectionId value: clientid 映射用于处理设备离线
    private static ConcurrentHashMap<String, String> connectClientIDMap = new ConcurrentHashMap<>();
    //key:clientid value:sys_mqid
    private static ConcurrentHashMap<String, Long> connectClientIDMQIDMap = new ConcurrentHashMap<>();

    /**
     * Processes each sys_mq row independently, so a failure on one broker is printed and the loop
     * continues with the next. Every broker connection uses the same MQTT client id from the
     * clientid field.
     */
    public static void MQinit() {
        try {
            DBConnect dbConnect = new DBConnect();
            Rows sys_mqRows = dbConnect.runSqlQuery("select jmxaddress,password,username,address,sys_mqid from sys_mq");
            for (Row sys_mqRow : sys_mqRows) {
                try {
                    String address = sys_mqRow.getString("address");
                    String jmxaddress = sys_mqRow.getString("jmxaddress");
                    String username = sys_mqRow.getString("username");
                    String password = sys_mqRow.getString("password");
                    long sys_mqid = sys_mqRow.getLong("sys_mqid");

                    // MemoryPersistence keeps in-flight QoS state only in memory; the MQMessage
                    // callback is built with this broker's sys_mqid.
                    MqttClient mqttClient = new MqttClient(address, clientid, new MemoryPersistence());
                    mqttClient.setCallback(new MQMessage(sys_mqid));

                    MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                    // Clean session, a 10 second keep-alive and a 15 second connect timeout; a
                    // null password throws here and skips this broker.
                    mqttConnectOptions.setCleanSession(true);
                    mqttConnectOptions.setKeepAliveInterval(10);
                    mqttConnectOptions.setConnectionTimeout(15);
                    mqttConnectOptions.setUserName(username);
                    mqttConnectOptions.setPassword(password.toCharArray());
                    mqttClient.connect(mqttConnectOptions);

                    // Both wildcards match any two topic levels between wateraffairs and data or
                    // rec, at QoS 1.
                    mqttClient.subscribe("wateraffairs/+/+/data", 1);
                    mqttClient.subscribe("wateraffairs/+/+/rec", 1);

                    // Registered only after connect and both subscriptions succeed, so a broker
                    // that failed any of these is never in connectionMap.
                    connectionMap.put(sys_mqid, mqttClient);

                    Thread.sleep(1000);
                    JmxService(sys_mqid, username, password, jmxaddress);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts concurrent broker connections per client id; a device counts as online while its
     * entry is above zero.
     */
    public static ConcurrentHashMap<String, Integer> onlineClientid = new ConcurrentHashMap<>();

    /**
     * Starts a thread that opens a JMS connection to brokerURL (the jmxaddress column) and listens
     * on the connection advisory topic: ConnectionInfo events announce a client connection,
     * RemoveInfo events carry the id of a removed connection. The thread ends after registering
     * the listener, while the connection and session stay open and deliver events on JMS threads.
     */
    private static void JmxService(Long sys_mqid, String userName, String password, String brokerURL) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    ConnectionFactory factory = new ActiveMQConnectionFactory(userName, password, brokerURL);

                    Connection connection = factory.createConnection();
                    // Client id, sys_mqid and the current milliseconds together keep each
                    // watcher's JMS client id distinct across brokers and restarts.
                    connection.setClientID(clientid + "连接" + sys_mqid + "监控:" + Calendar.getInstance().getTimeInMillis());
                    connection.start();
                    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    ActiveMQTopic advisoryTopic = AdvisorySupport.getConnectionAdvisoryTopic();
                    MessageConsumer consumer = session.createConsumer(advisoryTopic);
                    consumer.setMessageListener(new MessageListener() {
                        @Override
                        public void onMessage(Message message) {
                            if (message instanceof ActiveMQMessage) {
                                ActiveMQMessage msg = (ActiveMQMessage) message;
                                if (msg.getDataStructure() instanceof ConnectionInfo) {
                                    ConnectionInfo info = (ConnectionInfo) msg.getDataStructure();
                                    System.out.println(BaseClass.getDateTime_Str() + "设备上线 serialnumber:" + info.getClientId());
                                    // The mapping lets a later RemoveInfo, which carries only the
                                    // connection id, be resolved back to a serial number.
                                    connectClientIDMap.put(info.getConnectionId().getValue(), info.getClientId());
                                    connectClientIDMQIDMap.put(info.getClientId(), sys_mqid);
                                    try {
                                        // Only the step from 0 to 1 marks the device online,
                                        // resends and resets status; a second simultaneous
                                        // connection with the same id only raises the count to 2.
                                        onlineClientid.put(info.getClientId(), onlineClientid.getOrDefault(info.getClientId(), 0) + 1);
                                        if (onlineClientid.getOrDefault(info.getClientId(), 0) == 1) {
                                            new DBConnect().runSqlUpdate("update w_device set status='在线',lastconnecttime=now() where serialnumber='" + sqlValue(info.getClientId()) + "'");
                                            //重发离线消息
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    super.run();
                                                    try {
                                                        Thread.sleep(1000);

                                                        Rows rows = new DBConnect().runSqlQuery("select w_function_queueid from w_function_queue t1 inner join w_device t2 on t1.siteid=t2.siteid and t1.w_deviceid=t2.w_deviceid where t1.invalid=0 and t1.isreceive=0 and t2.serialnumber='" + sqlValue(info.getClientId()) + "'");
                                                        for (Row row : rows) {
                                                            publish(row.getLong("w_function_queueid"));
                                                            Thread.sleep(100);
                                                        }
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }.start();

                                            //初始化设备配置信息
                                            MQMessage.deviceMsgStatusInit(info.getClientId());
                                        }
                                    } catch (YosException ex) {
                                        ex.printStackTrace();
                                    }
                                } else if (msg.getDataStructure() instanceof RemoveInfo) {
                                    RemoveInfo info = (RemoveInfo) msg.getDataStructure();
                                    try {
                                        // Only connection ids recorded at connect time are
                                        // handled; other removal events are ignored apart from the
                                        // map removal below.
                                        if (connectClientIDMap.containsKey(info.getObjectId().toString())) {
                                            String serialnumber = connectClientIDMap.get(info.getObjectId().toString());
                                            System.out.println(BaseClass.getDateTime_Str() + "设备离线 serialnumber:" + serialnumber);
                                            // At zero or below the device leaves the online and
                                            // broker maps, so publish returns false for it. Queued
                                            // rows already sent twice or more without receipt
                                            // become invalid: a row with sendcount 2 and isreceive
                                            // 0 is not resent on reconnect, while one with
                                            // sendcount 1 still is.
                                            onlineClientid.put(serialnumber, onlineClientid.getOrDefault(serialnumber, 0) - 1);
                                            if (onlineClientid.get(serialnumber) <= 0) {
                                                onlineClientid.remove(serialnumber);
                                                connectClientIDMQIDMap.remove(serialnumber);
                                                ArrayList<String> sqlist = new ArrayList<>();
                                                sqlist.add("update w_device set status='离线',lastconnecttime=now() where serialnumber='" + sqlValue(serialnumber) + "'");
                                                //已发送2次及以上仍未接收的消息直接失效
                                                sqlist.add("update w_function_queue t1 inner join w_device t2 on t1.w_deviceid=t2.w_deviceid set t1.invalid=1 where t1.isreceive=0 and t1.invalid=0 and t1.sendcount>=2 and t2.serialnumber='" + sqlValue(serialnumber) + "'");
                                                new DBConnect().runSqlUpdate(sqlist);

                                                //初始化设备配置信息
                                                MQMessage.deviceMsgStatusInit(serialnumber);
                                            }
                                        }
                                    } catch (YosException ex) {
                                        ex.printStackTrace();
                                    }
                                    // Runs even when the lookup found nothing or an update threw,
                                    // so the connection id never stays mapped.
                                    connectClientIDMap.remove(info.getObjectId().toString());
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        thread.start();
    }


    /**
     * Shared by every broker's MQTT connection and used as the prefix of each JMS watcher id.
     */
    private static String clientid = "WAServer";

    /**
     * The client stays in connectionMap after disconnecting.
     */
    public static void disconnect(long sys_mqid) {
        try {
            if (connectionMap.containsKey(sys_mqid)) {
                connectionMap.get(sys_mqid).disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a live view of client ids for tracked connections; an id appears once per open
     * connection.
     */
    public static Collection<String> connectClientIDMap() {
        return connectClientIDMap.values();
    }

    /**
     * 0 means the client id is not currently connected on any broker; publish treats it as not
     * connected.
     */
    public static long getConnectClientMQID(String clientid) {
        return connectClientIDMQIDMap.getOrDefault(clientid, 0L);
    }
}
