/*
 * Keeps one in-memory SQLite connection for the whole process and runs every statement and query
 * on it. An SQLite memory database exists only as long as its connection, so reusing this one
 * connection is what lets all callers see the same tables. All database work runs under the class
 * lock, so access is serialized.
 */
package common.data.db;

import common.YosException;
import common.data.Row;
import common.data.Rows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * <b>内存SQLite数据库</b>
 * 
 * <p>进程内共用一个内存库，存放接口信息及请求日志等缓存表</p>
 */
public class SQLiteMemory {
	private static Connection connection;

	static synchronized Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection("jdbc:sqlite::memory:");
		}
		return connection;
	}

	public static void runSqlUpdate(ArrayList<String> sqlList) {
		// Uses the same monitor as the static synchronized methods. Each statement runs
		// separately; a failing one is printed and the rest still run.
		synchronized (SQLiteMemory.class) {
			for (String sql : sqlList) {
				try (Statement statement = getConnection().createStatement()) {
					statement.executeUpdate(sql);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void runSqlUpdate(String sql) throws YosException {
		runSqlUpdate(sql, new ArrayList<Object>());
	}

	/**
	 * <b>带参数执行</b>
	 */
	static synchronized void runSqlUpdate(String sql, List<Object> values) throws YosException {
		try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
			for (int i = 0; i < values.size(); i++) {
				// JDBC parameters are 1-based, so values.get(0) fills the first "?".
				statement.setObject(i + 1, values.get(i));
			}
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new YosException("SQLite执行错误：" + sql + System.lineSeparator() + e.getMessage());
		}
	}

	public static synchronized Rows runSqlQuery(String sql) throws YosException {
		Rows rows = new Rows();
		try (Statement statement = getConnection().createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
			ResultSetMetaData rsmd = resultSet.getMetaData();
			while (resultSet.next()) {
				Row row = new Row();
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					Object value = resultSet.getObject(i);
					// SQL NULL is stored as "", so Row getters see an empty value. Columns are
					// keyed by label, so "select x as y" gives the key y.
					row.put(rsmd.getColumnLabel(i), value == null ? "" : value);
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			throw new YosException("SQLite查询错误：" + sql + System.lineSeparator() + e.getMessage());
		}
		rows.totalRows = rows.size();
		return rows;
	}
}
