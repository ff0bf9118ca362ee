package common.restful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import common.data.db.DBConnect;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * 经 Jetty 中运行的程序：HTTP 接口请求及 WebSocket 推送请求计数
 */
public class IndexIT {
	private final HttpClient client = HttpClient.newHttpClient();

	/**
	 * Posts the body as JSON and parses the reply. Interface id and token go inside the body, not
	 * in headers.
	 */
	private JSONObject post(String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/rest/index"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return JSONObject.parseObject(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
	}

	@Test
	public void requestCountReachesWebSocket() throws Exception {
		// Interface 10000100 answers without an access token, which confirms the service is up.
		assertEquals("成功", post("{\"id\":10000100,\"version\":1,\"content\":{}}").getString("msg"));

		DBConnect db = new DBConnect();
		db.runSqlUpdate("delete from sys_users where userid=900201");
		db.runSqlUpdate("delete from sys_usersite where usersiteid=900201");
		db.runSqlUpdate("insert into sys_users(userid,name) values (900201,'推送测试')");
		// Creates token J6token for site J6, which both the REST calls and the WebSocket path use.
		db.runSqlUpdate("insert into sys_usersite(usersiteid,userid,siteid,usertype,accesstoken,sessionid,systemclient) values (900201,900201,'J6',1,'J6token','J6session','web')");
		assertEquals(1, post("{\"id\":10015401,\"accesstoken\":\"J6token\"}").getIntValue("code"));

		CompletableFuture<String> received = new CompletableFuture<>();
		// The access token is the last path segment of the WebSocket URL.
		WebSocket webSocket = client.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:8080/websocket/J6token"), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				// complete keeps only the first text frame. Later pushes are ignored.
				received.complete(data.toString());
				return null;
			}
		}).get(10, TimeUnit.SECONDS);
		// The second request is sent only after this pause of a little over two seconds.
		Thread.sleep(2100);
		assertEquals(1, post("{\"id\":10015401,\"accesstoken\":\"J6token\"}").getIntValue("code"));
		JSONObject message = JSONObject.parseObject(received.get(10, TimeUnit.SECONDS));
		assertEquals("requestcount_today", message.getString("type"));
		// At least the two requests above are counted. Other requests made today may raise the
		// total.
		assertTrue(message.getJSONObject("data").getLongValue("requestcount_today") >= 2);
		assertEquals(1, message.getJSONObject("data").getIntValue("onlineusersiteaccount"));
		webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "");
	}
}
