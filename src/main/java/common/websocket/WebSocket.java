/*
 * Registers each WebSocket opened with a token found in parameter.tokenlist under the site id that
 * token maps to, so all open sessions of a site can be reached through parameter.websocketClients,
 * and removes the entry on close.
 */
package common.websocket;

import common.parameter.parameter;

import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.apache.log4j.Logger;

/**
 * <b>WebSocket连接</b>
 * 
 * <p>以登陆token连接，按账号站点ID登记在 parameter.websocketClients 中</p>
 */
@ServerEndpoint("/websocket/{accesstoken}")
public class WebSocket {
	private final Logger logger = Logger.getLogger(WebSocket.class);
	private Session session;
	private long usersiteid;

	@OnOpen
	public void onOpen(Session session, @PathParam("accesstoken") String accesstoken) throws java.io.IOException {
		// Unknown tokens are closed at once; session stays null, so onClose does nothing for them.
		if (!parameter.tokenlist.containsKey(accesstoken)) {
			session.close();
			return;
		}
		this.session = session;
		this.usersiteid = parameter.tokenlist.get(accesstoken);
		// Creates the site's session map on its first connection and adds this endpoint keyed by
		// session id.
		parameter.websocketClients.compute(usersiteid, (k, clients) -> {
			clients = clients == null ? new ConcurrentHashMap<String, WebSocket>() : clients;
			clients.put(session.getId(), this);
			return clients;
		});
	}

	@OnClose
	public void onClose() {
		if (session != null) {
			// 移除与判空在同一原子操作中完成，避免与同站点的新连接交错
			parameter.websocketClients.computeIfPresent(usersiteid, (k, clients) -> {
				clients.remove(session.getId());
				// Returning null from computeIfPresent removes the site entry when its last
				// session closes.
				return clients.isEmpty() ? null : clients;
			});
		}
	}

	/**
	 * <b>发送消息</b>
	 */
	public void sendMessage(String message) {
		try {
			// Locking on the session makes concurrent callers send one at a time; send failures
			// are logged, not thrown.
			synchronized (session) {
				session.getBasicRemote().sendText(message);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
