/*
 * Handles incoming MQTT messages for one broker connection, identified by sys_mqid. Each message
 * may first be logged to a per-topic log that keeps only the newest ten rows. It then increments a
 * per-topic counter for the current day. Topics ending in "data" are decoded, either from a
 * built-in JSON shape or by a protocol class loaded from a jar, and messageSave stores each
 * decoded record; topics ending in "rec" mark queued commands as received. A static per-device
 * token list is reset after each saved record, and deviceMSGStatusCheck accepts each token once
 * per reset.
 */
package common.mq;

import beans.parameter.Parameter;

import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.YosException;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;
import common.data.SQLFactory;
import common.data.db.DBConnect;
import common.data.db.InfluxDBConnect;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MQMessage implements MqttCallback
{
	/**
	 * Key of this connection in ClientMQTT.connectionMap; connectionLost uses it to find the
	 * client to reconnect.
	 */
	long sys_mqid;
	public MQMessage(long sys_mqid)
	{
		this.sys_mqid = sys_mqid;
	}
	/**
	 * Maps a topic to the day-of-month when its daily statistics row was last ensured, so the
	 * insert check runs once per topic per day in this process; it is shared by all instances.
	 */
	private static ConcurrentHashMap<String, Integer> topicsdaymap = new ConcurrentHashMap<>();

	@Override
	public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception
	{
		// A new BaseClass for each message supplies the database connection and the table ID
		// generator used below.
		BaseClass baseClass = new BaseClass();
		// Logging is switched by the system_topic_log parameter, compared with "true"
		// case-insensitively.
		if (Parameter.get("system_topic_log").equalsIgnoreCase("true"))
		{
			InsertSQL rowInsert = SQLFactory.createInsertSQL(baseClass.dbConnect, "w_device_topics_log");
			rowInsert.setValue("w_device_topics_logid", baseClass.createTableID("w_device_topics_log"));
			rowInsert.setValue("topic", topic);
			rowInsert.setValue("content", new String(mqttMessage.getPayload(), StandardCharsets.UTF_8));
			rowInsert.setDateValue("createdate");
			rowInsert.insert();
			// Keeps only the ten newest log rows for this topic: the left join matches the ten
			// highest IDs, and every other row of the topic (t2 null) is deleted. For example,
			// with IDs 1 to 12 stored, rows 1 and 2 are removed.
			SQLFactory logDelete = new SQLFactory("sql:delete t1 from w_device_topics_log t1 \nleft join (select w_device_topics_logid from w_device_topics_log where topic=$topic$ order by w_device_topics_logid desc limit 10) t2 on t1.w_device_topics_logid=t2.w_device_topics_logid\nwhere t1.topic=$topic$ and t2.w_device_topics_logid is null");
			logDelete.addParameter("topic", topic);
			baseClass.dbConnect.runSqlUpdate(logDelete);
		}
		//topic统计
		int day = Calendar.getInstance().get(Calendar.DATE);
		// On the first message of a topic in this process, or when the day-of-month has changed, a
		// zero-count row for today is inserted. The not-exists condition skips the insert when the
		// row is already there.
		if(!topicsdaymap.containsKey(topic)||topicsdaymap.get(topic)!=day){
			InsertSQL rowInsert = SQLFactory.createInsertSQL(baseClass.dbConnect, "w_topics_statistics");
			rowInsert.setValue("w_topics_statisticsid", baseClass.createTableID("w_topics_statistics"));
			rowInsert.setValue("times", 0);
			rowInsert.setValue("topic", topic);
			rowInsert.setDateValue("`date`");
			rowInsert.setDateValue("lasttime");
			SQLFactory notExists = new SQLFactory("sql:not exists(select *from w_topics_statistics where topic=$topic$ and `date`='" + BaseClass.getDate_Str() + "')");
			notExists.addParameter("topic", topic);
			rowInsert.setWhere(notExists.getSQL());
			rowInsert.insert();
			topicsdaymap.put(topic,day);
		}
		// Runs for every message after today's row is ensured above, so the first message of a day
		// leaves times at 1.
		SQLFactory timesUpdate = new SQLFactory("sql:update w_topics_statistics set times=times+1,lasttime=now() where topic=$topic$ and `date`='" + BaseClass.getDate_Str() + "'");
		timesUpdate.addParameter("topic", topic);
		baseClass.dbConnect.runSqlUpdate(timesUpdate);

		//对data结尾的topic是默认的处理方式
		if (topic.endsWith("data"))
		{
			try
			{
				// Finds every in-use device linked to this topic whose message protocol has type
				// mqtt, together with the flags that choose how the payload is decoded.
				SQLFactory deviceQuery = new SQLFactory("sql:select t1.siteid,t1.w_deviceid,t2.w_productid,t2.isfeedback,t3.issystem,t3.jarpath from w_device_topics t1 inner join w_device t2 on t1.siteid=t2.siteid and t1.w_deviceid=t2.w_deviceid inner join sys_msgprotocol t3 on t2.sys_msgprotocolid=t3.sys_msgprotocolid and t3.protocoltype='mqtt' where t2.isused=1 and t1.topic=$topic$");
				deviceQuery.addParameter("topic", topic);
				Rows w_deviceRows = baseClass.dbConnect.runSqlQuery(deviceQuery);
				for (Row w_deviceRow : w_deviceRows)
				{
					MQDatas mqDatas;
					String siteid = w_deviceRow.getString("siteid");
					long w_deviceid = w_deviceRow.getLong("w_deviceid");
					long w_productid = w_deviceRow.getLong("w_productid");
					boolean isfeedback = w_deviceRow.getBoolean("isfeedback");
					boolean issystem = w_deviceRow.getBoolean("issystem");
					// System protocols expect JSON with a timestamp "ts" and a data object "d";
					// each key of "d" becomes a field of one record.
					if (issystem)
					{
						mqDatas = new MQDatas();
						String message = new String(mqttMessage.getPayload(), StandardCharsets.UTF_8);
						JSONObject dataObject = JSONObject.parseObject(message);
						MQDatas.MQData mqData = mqDatas.createMQData(dataObject.getLong("ts"));
						JSONObject data = dataObject.getJSONObject("d");
						for (String key : data.keySet())
						{
							mqData.put(key, data.get(key));
						}
						// For devices with feedback enabled, a msgid in a data message also
						// acknowledges the queued command; the isreceive=0 condition keeps the
						// first receive time when an acknowledgement repeats.
						if (isfeedback && dataObject.containsKey("msgid"))
						{
							//标记命令已收到并记录收到时间
							SQLFactory receiveUpdate = new SQLFactory("sql:update w_function_queue set isreceive=1,receivetime=$ts$ where msgid=$msgid$ and isreceive=0");
							receiveUpdate.addParameter("ts", dataObject.getString("ts"));
							receiveUpdate.addParameter("msgid", dataObject.getString("msgid"));
							baseClass.dbConnect.runSqlUpdate(receiveUpdate);
						}
					} else
					{
						String jarpath = w_deviceRow.getString("jarpath");
						if (System.getProperty("os.name").contains("Windows"))
						{
							jarpath = "file:/" + jarpath;
						} else
						{
							jarpath = "file://" + jarpath;
						}

						//用后关闭类加载器，释放协议jar
						try (URLClassLoader loader = new URLClassLoader(new URL[]{new URL(jarpath)}, this.getClass().getClassLoader()))
						{
							// The jar must provide a top-level class MsgProtocol with a
							// no-argument constructor and a receive(String, byte[], MQDatas)
							// method that returns the decoded records. The parent loader lets that
							// class see MQDatas.
							Class<?> MsgProtocol = Class.forName("MsgProtocol", true, loader);
							Object instance = MsgProtocol.newInstance();
							Method method = MsgProtocol.getDeclaredMethod("receive", String.class, byte[].class, MQDatas.class);

							mqDatas = (MQDatas) method.invoke(instance, topic, mqttMessage.getPayload(), new MQDatas());
						}
					}
					// Only non-empty results are saved. Any exception goes to the catch below,
					// which prints it and stops the remaining devices of this topic.
					if (mqDatas.size() > 0)
					{
						messageSave(siteid, w_productid, w_deviceid, mqDatas);
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else if (topic.endsWith("rec"))
		{
			// Acknowledgement payloads are JSON; one with a msgid marks the matching unreceived
			// queue entry as received at its ts. Parse failures are only printed.
			String recmsg = new String(mqttMessage.getPayload(), StandardCharsets.UTF_8);
			try
			{
				JSONObject object = JSONObject.parseObject(recmsg);
				if (object.containsKey("msgid"))
				{
					SQLFactory receiveUpdate = new SQLFactory("sql:update w_function_queue set isreceive=1,receivetime=$ts$ where msgid=$msgid$ and isreceive=0");
					receiveUpdate.addParameter("ts", object.getString("ts"));
					receiveUpdate.addParameter("msgid", object.getString("msgid"));
					baseClass.dbConnect.runSqlUpdate(receiveUpdate);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Saves each decoded record of one device. Fields listed with rwtype 2 go to InfluxDB together
	 * with their datatype. Every field known in w_dataparam also updates its lastvalue and
	 * lastvaluetime.
	 */
	public void messageSave(String siteid, long w_productid, long w_deviceid, MQDatas mqDatas) throws YosException
	{
		BaseClass baseClass = new BaseClass();
		// Two lookups: saved parameters keyed by param name, with their datatype, and all
		// parameter names of the device whatever their rwtype.
		RowsMap w_dataparamList_save = baseClass.dbConnect.runSqlQuery("select param,datatype from w_dataparam where siteid='" + siteid + "' and ownertable='w_device' and ownerid=" + w_deviceid + " and rwtype=2").toRowsMap("param");
		ArrayList<String> w_dataparamList_read = baseClass.dbConnect.runSqlQuery("select param from w_dataparam where siteid='" + siteid + "' and ownertable='w_device' and ownerid=" + w_deviceid).toArrayList("param");
		//存储数据
		for (MQDatas.MQData mqData : mqDatas)
		{
			ArrayList<String> sqlist = new ArrayList<>();
			Row dataRow = new Row();
			HashMap<String, String> column_type = new HashMap<>();
			for (String key : mqData.keySet())
			{
				Object value = mqData.get(key);
				//存储保存的参数
				if (w_dataparamList_save.containsKey(key))
				{
					String datatype = w_dataparamList_save.get(key).get(0).getString("datatype");
					dataRow.put(key, value);
					column_type.put(key, datatype);
				}
				//当参数存在于w_dataparam表中时，更新最后参数最后值
				if (w_dataparamList_read.contains(key))
				{
					// These updates are collected and run together for each record once its keys
					// are done; the record's ts becomes lastvaluetime.
					SQLFactory lastvalueUpdate = new SQLFactory("sql:update w_dataparam set lastvalue=$lastvalue$,lastvaluetime='" + mqData.getTs() + "' where ownertable='w_device' and ownerid=" + w_deviceid + " and param=$param$");
					lastvalueUpdate.addParameter("lastvalue", String.valueOf(value));
					lastvalueUpdate.addParameter("param", key);
					sqlist.add(lastvalueUpdate.getSQL());
				}
			}
			EventValidate.put(w_deviceid, mqData);
			baseClass.dbConnect.runSqlUpdate(sqlist);
			InfluxDBConnect.runSqlUpdate(siteid, w_productid, w_deviceid, dataRow, column_type, mqData.getTs());
			// Each saved record resets the device's token list, so a token accepted earlier by
			// deviceMSGStatusCheck can be accepted again.
			deviceMsgStatusInit(w_deviceid);
		}
	}

	/**
	 * Device ID to the tokens accepted since its last reset, shared by all connections.
	 */
	private static LinkedHashMap<Long, ArrayList<String>> devicemsgstatus = new LinkedHashMap<>();

	public static void deviceMsgStatusInit(long w_deviceid)
	{
		devicemsgstatus.put(w_deviceid, new ArrayList<String>());
	}

	//在设备通讯后 初始化
	public static void deviceMsgStatusInit(String serialnumber) throws YosException
	{
		// Resets the token list only when a device with this serial number is found, using the
		// first match.
		SQLFactory deviceQuery = new SQLFactory("sql:select w_deviceid from w_device where serialnumber=$serialnumber$");
		deviceQuery.addParameter("serialnumber", serialnumber);
		Rows row = new DBConnect().runSqlQuery(deviceQuery);
		if (row.isNotEmpty())
		{
			devicemsgstatus.put(row.get(0).getLong("w_deviceid"), new ArrayList<String>());
		}
	}

	/**
	 * Returns true only the first time a token is seen for a device since its last reset, and
	 * records it; a repeated token, or a device never reset, gives false. For example, after a
	 * reset "a" gives true, then "a" again gives false.
	 */
	public static boolean deviceMSGStatusCheck(long w_deviceid, String token)
	{
		if (devicemsgstatus.containsKey(w_deviceid))
		{
			if (devicemsgstatus.get(w_deviceid).contains(token))
			{
				return false;
			}
			devicemsgstatus.get(w_deviceid).add(token);
			return true;
		}
		return false;
	}

	@Override
	public void connectionLost(Throwable throwable)
	{
		System.out.println(this.sys_mqid + "连接已断，请重新连接！！！" + throwable.getMessage());
		try
		{
			// Reconnects the client stored under this connection's sys_mqid; a failure is only
			// printed.
			ClientMQTT.connectionMap.get(this.sys_mqid).reconnect();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken)
	{
		System.out.println("This is deliveryComplete method----->" + iMqttDeliveryToken.isComplete());
	}

}
