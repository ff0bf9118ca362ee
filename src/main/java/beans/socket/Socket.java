/*
 * Broadcasts one message to every WebSocket client in parameter.websocketClients, which groups
 * client sockets in nested maps. The message is an ordered JSON object, so type comes before data.
 */
package beans.socket;

import com.alibaba.fastjson.JSONObject;

import common.parameter.parameter;
import common.websocket.WebSocket;

import java.util.concurrent.ConcurrentHashMap;

/**
 * <b>向WebSocket客户端推送数据</b>
 */
public class Socket {

	/**
	 * <b>向所有已连接的客户端发送 {"type":..,"data":..}</b>
	 */
	public static void sendData(String type, JSONObject data) {
		JSONObject message = new JSONObject(true);
		message.put("type", type);
		message.put("data", data);
		for (ConcurrentHashMap<String, WebSocket> clients : parameter.websocketClients.values()) {
			for (WebSocket webSocket : clients.values()) {
				webSocket.sendMessage(message.toJSONString());
			}
		}
	}
}
