/*
 * Sends two kinds of ordered JSON events, a text message and a timestamped heartbeat, through one
 * shared post step; it only logs them when monitor.url is unset, and otherwise POSTs them there
 * with 3-second timeouts.
 */
package utility.tools;

import com.alibaba.fastjson.JSONObject;

import common.parameter.properties;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * <b>运维消息监控站</b>
 * 
 * <p>向 yos.properties 中 monitor.url 发送消息及心跳，未设置地址时仅记日志</p>
 */
public class MessageMonitoringStation {
	private static final Logger logger = Logger.getLogger(MessageMonitoringStation.class);

	public static void send(String message) {
		// The ordered object keeps type as the first field of the sent JSON.
		JSONObject object = new JSONObject(true);
		object.put("type", "msg");
		object.put("msg", message);
		post(object);
	}

	public static void heartBeat() {
		JSONObject object = new JSONObject(true);
		object.put("type", "heartbeat");
		object.put("time", common.BaseClass.getDateTime_Str());
		post(object);
	}

	private static void post(JSONObject object) {
		String url = properties.getYosProperties().getProperty("monitor.url", "");
		if (url.equals("")) {
			logger.info(object.toJSONString());
			return;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			try (OutputStream outputStream = conn.getOutputStream()) {
				outputStream.write(object.toJSONString().getBytes(StandardCharsets.UTF_8));
			}
			// Asking for the status forces the request to complete; the status code and the reply
			// body are ignored.
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
			// HTTP errors are logged with the payload rather than thrown to the caller.
			logger.error("监控站消息发送失败：" + object.toJSONString() + " " + e.getMessage());
		}
	}
}
