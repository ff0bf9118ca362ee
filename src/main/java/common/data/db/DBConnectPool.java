/*
 * Hands out JDBC connections per database key, first reusing valid idle ones from a static per-key
 * list and otherwise opening a new one with the driver, URL and credentials from the yos
 * properties. Keys other than default get their URL by reading a database name from sys_datasource
 * over a default connection, putting it in the default URL's path, and caching the result. close
 * rolls a connection back and returns it to its key's idle list, or closes it when that list
 * already holds MAXIDLE connections.
 */
package common.data.db;

import common.parameter.properties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * <b>数据库连接池</b>
 * 
 * <p>default 为 yos.properties 中的主库；其它标识取 sys_datasource 中对应的库（同一服务器）</p>
 */
public class DBConnectPool {
	/**
	 * Upper bound of idle connections kept per key; returns beyond it are closed.
	 */
	private static final int MAXIDLE = 20;
	private static HashMap<String, LinkedList<Connection>> idleMap = new HashMap<String, LinkedList<Connection>>();
	private static HashMap<String, String> urlMap = new HashMap<String, String>();

	/**
	 * <b>获取连接</b>，失败时返回null
	 */
	public Connection getConnect(String databasekey) {
		synchronized (idleMap) {
			LinkedList<Connection> idle = idleMap.get(databasekey);
			while (idle != null && !idle.isEmpty()) {
				Connection conn = idle.poll();
				try {
					// Each idle connection is checked with a two-second validation timeout;
					// invalid ones are closed and the next one is tried.
					if (conn.isValid(2)) {
						return conn;
					}
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Runs outside the idleMap lock, so opening a connection does not block other callers.
		try {
			Properties p = properties.getYosProperties();
			Class.forName(p.getProperty("system.db.driver"));
			Connection conn = DriverManager.getConnection(getUrl(databasekey), p.getProperty("system.db.username"), p.getProperty("system.db.password"));
			// New connections start with auto-commit off, so work stays only if the caller
			// commits; close rolls back anything left open.
			conn.setAutoCommit(false);
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			return conn;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private String getUrl(String databasekey) throws Exception {
		String url = properties.getYosProperties().getProperty("system.db.url");
		// The default key uses the configured URL as is and is never cached.
		if (databasekey.equals("default")) {
			return url;
		}
		synchronized (urlMap) {
			if (!urlMap.containsKey(databasekey)) {
				// The nested getConnect uses the default key, which returns before reaching this
				// lock again.
				Connection conn = getConnect("default");
				try (PreparedStatement statement = conn.prepareStatement("select dbname from sys_datasource where datakey=?")) {
					statement.setString(1, databasekey);
					ResultSet resultSet = statement.executeQuery();
					if (!resultSet.next()) {
						throw new Exception("sys_datasource中找不到数据源" + databasekey);
					}
					urlMap.put(databasekey, url.replaceFirst("^([^/]*//[^/]*/)[^?]*", "$1" + Matcher.quoteReplacement(resultSet.getString(1))));
				} finally {
					// The lookup connection goes back to the pool whether or not the row was
					// found.
					close("default", conn);
				}
			}
			return urlMap.get(databasekey);
		}
	}

	/**
	 * <b>归还连接</b>
	 */
	public void close(String databasekey, Connection conn) {
		try {
			// An already closed connection is neither rolled back nor pooled.
			if (conn.isClosed()) {
				return;
			}
			// Rolling back first means the next borrower starts with no pending changes.
			conn.rollback();
			synchronized (idleMap) {
				idleMap.computeIfAbsent(databasekey, k -> new LinkedList<Connection>());
				if (idleMap.get(databasekey).size() < MAXIDLE) {
					idleMap.get(databasekey).add(conn);
					return;
				}
			}
			// Reached only when the key's idle list is full.
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
