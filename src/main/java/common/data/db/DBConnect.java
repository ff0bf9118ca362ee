/*
 * Runs SQL against a connection borrowed from DBConnectPool under databasekey and returns it to
 * the pool once the call ends. Queries become Rows of Row maps plus per-column FieldMeta. The
 * columns total, pageTotal, pageNumber and pageSize are read as paging data rather than stored in
 * rows, and a rowindex is added. Update lists run in order with one commit, or a rollback on
 * SQLException. When createsqllog is set, each outcome is appended to sqlLogList.
 */
package common.data.db;

import com.alibaba.fastjson.JSON;
import com.mysql.cj.result.Field;

import common.YosException;
import common.data.FieldMeta;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DBConnect {

	// 是否记录SQL日志
	private boolean createsqllog = false;
	// 数据库标识
	private String databasekey;
	// 执行的SQL日志列表
	private ArrayList<SQLLog> sqlLogList = new ArrayList<SQLLog>();

	public DBConnect() {
		this.databasekey = "default";
	}

	public DBConnect(String databasekey) {
		this.databasekey = databasekey;
	}

	public String getDBName() throws YosException {
		if (databasekey.equals("default")) {
			// The default key asks the server for its current schema. Other keys look up the
			// schema name in sys_datasource; in both cases the first row of the result is used.
			return this.runSqlQuery(0, "select database() as dbname").getString("dbname");
		} else {
			// 转义单引号，防止标识拼入SQL时被注入
			return this.runSqlQuery(0,
					"select dbname from sys_datasource where datakey='" + databasekey.replace("'", "''") + "'")
					.getString("dbname");
		}
	}

	public String getDBProduct() throws YosException {
		String name = "";
		Connection conn = new DBConnectPool().getConnect(databasekey);
		try {
			name = conn.getMetaData().getDatabaseProductName();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				// The connection is returned even if reading metadata failed, in which case "" is
				// returned.
				new DBConnectPool().close(databasekey, conn);
			}
		}
		return name;
	}

	public void setCreatesqllog(boolean createsqllog) {
		this.createsqllog = createsqllog;
	}

	public ArrayList<SQLLog> getSqlLogList() {
		return sqlLogList;
	}

	public Row runSqlQuery(int index, SQLFactory sqlFactory) throws YosException {
		return runSqlQuery(sqlFactory).get(index);
	}

	public Row runSqlQuery(int index, String SQL) throws YosException {
		return runSqlQuery(SQL).get(index);
	}

	public Rows runSqlQuery(SQLFactory sqlFactory) throws YosException {
		// The factory receives this DBConnect while building its SQL text.
		return runSqlQuery(sqlFactory.getSQL(this));
	}

	// 缓存数据库类型数据，避免每次去获取
	public static ConcurrentHashMap<String, String> dbprodnamemap = new ConcurrentHashMap<String, String>();

	// 数据库类型
	private String getDBProdName(Connection conn) {
		try {
			// The cache is static, so the first connection seen for a key fills it for every
			// instance. On failure "" is returned, which makes every MySQL-only branch below skip.
			if (!dbprodnamemap.containsKey(this.databasekey)) {
				dbprodnamemap.put(this.databasekey, conn.getMetaData().getDatabaseProductName());
			}
			return dbprodnamemap.get(this.databasekey);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public Rows runSqlQuery(String SQL) throws YosException {
		long starttimes = Calendar.getInstance().getTimeInMillis();
		Connection conn = new DBConnectPool().getConnect(databasekey);
		if (conn == null) {
			if (createsqllog) {
				sqlLogList.add(new SQLLog(SQL, databasekey + "连接失败"));
			}
			throw new YosException(databasekey + "连接失败");
		}
		// 获取数据库类型
		String DBProdName = this.getDBProdName(conn);

		Rows rows = new Rows();
		ResultSet resultSet = null;
		ResultSet found_rowsResultSet = null;

		PreparedStatement statement = null;

		// -1 marks a total that is not yet known, so later sources only fill it while it is
		// negative.
		long _total = -1, _pageTotal = -1;

		try {
			statement = conn.prepareStatement(SQL);
			resultSet = statement.executeQuery();
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int colCount = rsmd.getColumnCount();

			// 只有MySQL才有，用于获取有limit情况下的Total
			if (DBProdName.equals("MySQL") && SQL.contains("SQL_CALC_FOUND_ROWS")) {
				// FOUND_ROWS() is run right after the main query on the same connection. Its
				// statement is reachable only through this result set and is closed in the finally
				// block.
				found_rowsResultSet = conn.prepareStatement("SELECT FOUND_ROWS()").executeQuery();
				while (found_rowsResultSet.next()) {
					_total = found_rowsResultSet.getLong(1);
				}
			}

			// 构建返回字段列表数据
			ArrayList<String> colNameList = new ArrayList<String>();
			// 构建返回字段信息
			HashMap<String, FieldMeta> fieldMetaMap = new HashMap<String, FieldMeta>();
			for (int i = 0; i < colCount; i++) {
				FieldMeta fieldmeta = new FieldMeta();
				fieldmeta.setTable_name(rsmd.getTableName(i + 1));
				fieldmeta.setColumn_name(rsmd.getColumnName(i + 1));

				fieldmeta.setPrecision(rsmd.getPrecision(i + 1));
				fieldmeta.setScale(rsmd.getScale(i + 1));

				// 如果是MySQL，获取表别名
				if (DBProdName.equals("MySQL")) {
					// Uses the MySQL driver's own field list to take each field's table name as
					// the table alias.
					Field[] fields = ((com.mysql.cj.jdbc.result.ResultSetMetaData) rsmd).getFields();
					if (fields.length > i) {
						fieldmeta.setTable_alias(fields[i].getTableName());
					}
				}

				// 获取字段名或别名
				String Columnlabel = rsmd.getColumnLabel(i + 1);
				fieldmeta.setColumn_label(Columnlabel);

				colNameList.add(Columnlabel);

				// 根据jdbc类型名（如varchar、text等）保存对应的数据类型
				switch (rsmd.getColumnTypeName(i + 1).toLowerCase()) {
				case "int":
				case "smallint":
					fieldmeta.setFieldtype(Integer.class);
					break;
				case "bigint":
					fieldmeta.setFieldtype(Long.class);
					break;
				case "float":
				case "numeric":
				case "decimal":
					fieldmeta.setFieldtype(BigDecimal.class);
					break;
				case "date":
				case "datetime":
					fieldmeta.setFieldtype(Date.class);
					break;
				case "boolean":
					fieldmeta.setFieldtype(Boolean.class);
					break;
				case "json":
					fieldmeta.setFieldtype(JSON.class);
					break;
				default:
					fieldmeta.setFieldtype(String.class);
				}
				// Metadata is keyed by label, so a repeated label overwrites the earlier entry
				// while colNameList keeps both.
				fieldMetaMap.put(Columnlabel, fieldmeta);
			}

			// 是否需要添加序号字段表达式
			boolean addrowindex = !colNameList.contains("rowindex");
			// 序号值
			int rowindex = 1;
			long pageNumber = -1, pageSize = -1;

			while (resultSet.next()) {
				Row row = new Row();
				for (int i = 0; i < colCount; i++) {
					String key = colNameList.get(i);
					// 根据字段类型获取值
					Class clazz = fieldMetaMap.get(key).getFieldtype();
					Object value;
					if (clazz == Integer.class) {
						// Values are read by label; per JDBC, getInt, getLong and getBoolean give
						// 0 or false for SQL NULL.
						value = resultSet.getInt(colNameList.get(i));
					} else if (clazz == Long.class) {
						value = resultSet.getLong(colNameList.get(i));
					} else if (clazz == BigDecimal.class) {
						value = resultSet.getBigDecimal(colNameList.get(i));
					} else if (clazz == Boolean.class) {
						value = resultSet.getBoolean(colNameList.get(i));
					} else if (clazz == JSON.class) {
						value = JSON.parse(resultSet.getString(colNameList.get(i)));
					} else if (clazz == Date.class) {
						// Date columns stay strings. A value ending in " 00:00:00.0" is trimmed to
						// its date part; other times are kept.
						value = resultSet.getString(colNameList.get(i));
						if (value != null) {
							value = ((String) value).replace(" 00:00:00.0", "");
						}
					} else {
						Object objvalue = resultSet.getObject(colNameList.get(i));
						// In the default branch, SQL NULL becomes "".
						value = objvalue == null ? "" : objvalue;
					}

					// 自定义字段，根据别名获取
					if ("total".equals(key)) {
						// A total column is used only when FOUND_ROWS() gave nothing. The value
						// must be numeric or the cast fails and the query errors out.
						_total = _total < 0 ? ((Number) value).longValue() : _total;
						continue;
					} else if ("pageTotal".equals(key)) {
						if (value instanceof Long) {
							_pageTotal = _pageTotal < 0 ? (long) value : _pageTotal;
						} else if (value instanceof BigDecimal) {
							_pageTotal = _pageTotal < 0 ? ((BigDecimal) value).longValue() : _pageTotal;
						} else if (value != null) {
							_pageTotal = _pageTotal < 0 ? Long.parseLong(value.toString()) : _pageTotal;
						}
						continue;
					} else if ("pageNumber".equals(key)) {
						// pageNumber and pageSize are refreshed from each row before its rowindex
						// is computed.
						pageNumber = ((Number) value).longValue();
						continue;
					} else if ("pageSize".equals(key)) {
						pageSize = ((Number) value).longValue();
						continue;
					}
					row.put(key, value);
				}
				if (addrowindex) {
					// 是否分页获取，若分页需要正行的获取序号
					if (pageNumber > 0 && pageSize > 0) {
						// Paged numbering continues across pages. With pageNumber 3 and pageSize
						// 20, the first row gets (3-1)*20+1 = 41.
						row.put("rowindex", ((pageNumber - 1) * pageSize) + rowindex++);
					} else {
						row.put("rowindex", rowindex++);
					}
				}
				rows.add(row);
			}
			// 存在自定义Total，可能有Limit的情况下需要替换
			if (_total > 0)
				rows.totalRows = _total;
			if (_pageTotal > 0) {
				rows.totalPage = _pageTotal;
			} else if (pageSize > 0) {
				// Without an explicit pageTotal, pages are derived from the total. A total of 45
				// with pageSize 20 gives ceil(2.25) = 3.
				rows.totalPage = new Double(Math.ceil((double) _total / pageSize)).longValue();
			}

			// If no total was set, the row count is the total and everything is one page.
			if (rows.totalRows == 0) {
				rows.totalRows = rows.size();
				rows.totalPage = 1;
			}

			rows.setFieldList(colNameList);
			rows.setFieldMetaMap(fieldMetaMap);

		} catch (Exception e) {
			try {
				// The failed connection is closed outright instead of being returned to the pool.
				// Setting it to null stops close() in finally from handing it back.
				conn.close();
				conn = null;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (createsqllog) {
				sqlLogList.add(new SQLLog(SQL, databasekey + "查询语句执行错误：" + e.getMessage()));
			}
			throw new YosException(databasekey + "查询语句执行错误：" + SQL + System.lineSeparator() + e.getMessage());
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					throw new YosException(e.getMessage());
				}
			}
			if (found_rowsResultSet != null) {
				try {
					found_rowsResultSet.getStatement().close();
				} catch (SQLException e) {
					throw new YosException(e.getMessage());
				}
			}
			close(conn, statement);
		}
		// A success entry is logged only after cleanup, with elapsed milliseconds and the number
		// of returned rows.
		if (createsqllog) {
			sqlLogList.add(new SQLLog(SQL, Calendar.getInstance().getTimeInMillis() - starttimes, rows.size()));
		}
		return rows;
	}

	public void runSqlUpdate(SQLFactory sqlFactory) throws YosException {
		// Any affected-row count is dropped.
		runSqlUpdate(sqlFactory.getSQL());
	}

	public int runSqlUpdate(String SQL) throws YosException {
		ArrayList<String> list = new ArrayList<String>();
		list.add(SQL);
		return this.runSqlUpdate(list);
	}

	/**
	 * Runs each statement in list order on one connection and sums the affected rows. One commit
	 * follows the last statement. An empty list commits nothing and returns 0.
	 */
	public int runSqlUpdate(ArrayList<String> SQLlist) throws YosException {
		int affectedrows = 0;
		long starttimes = Calendar.getInstance().getTimeInMillis();
		Connection conn = new DBConnectPool().getConnect(databasekey);
		if (conn == null) {
			if (createsqllog) {
				for (String SQL : SQLlist) {
					sqlLogList.add(new SQLLog(SQL, databasekey + "连接失败"));
				}
			}
			throw new YosException(databasekey + "连接失败");
		}
		PreparedStatement statement = null;
		try {
			for (String sql : SQLlist) {
				if (statement != null) {
					// The previous statement is closed before the next is prepared. The last one
					// is closed by close() in finally.
					statement.close();
				}
				statement = conn.prepareStatement(sql);
				affectedrows = affectedrows + statement.executeUpdate();
			}
			conn.commit();
		} catch (SQLException e) {
			String errmsg = e.getMessage();
			try {
				// Rollback undoes every statement run so far in this call before the connection is
				// discarded.
				conn.rollback();
			} catch (SQLException e1) {
				throw new YosException(e1.getMessage());
			}

			try {
				conn.close();
				conn = null;
			} catch (SQLException e1) {
				throw new YosException(e1.getMessage());
			}
			if (createsqllog) {
				for (String SQL : SQLlist) {
					sqlLogList.add(new SQLLog(SQL, databasekey + "更新语句执行错误：" + e.getMessage()));
				}
			}

			// Reshapes MySQL duplicate-key messages. For example "Duplicate entry '5' for key
			// 'orders.PRIMARY'" becomes "5,orders", reported as table orders, key 5.
			if (errmsg.startsWith("Duplicate entry") && errmsg.endsWith(".PRIMARY'")) {
				errmsg = errmsg.replace("Duplicate entry '", "").replace("' for key '", ",").replace(".PRIMARY'", "");
				String[] s = errmsg.split(",");
				throw new YosException("表" + s[1] + "主键 ID【" + s[0] + "】重复！");
			} else if (errmsg.startsWith("Duplicate entry")) {
				// For other keys, "Duplicate entry 'a' for key 'idx_name'" becomes "a,idx_name",
				// giving the value and the index name.
				errmsg = errmsg.replace("Duplicate entry '", "").replace("' for key '", ",").replace("'", "");
				String[] s = errmsg.split(",");
				throw new YosException("数据【" + s[0] + "】触发了唯一索引" + s[1]);
			} else if (errmsg.startsWith("DataVersion conflict")) {
				// This message is rethrown bare, so callers can match its exact text.
				throw new YosException("DataVersion conflict");
			} else {
				throw new YosException(databasekey + "更新语句执行错误：" + JSON.toJSON(SQLlist) + System.lineSeparator() + errmsg);
			}
		} finally {
			close(conn, statement);
		}
		if (createsqllog) {
			for (String SQL : SQLlist) {
				// Each statement gets its own entry with the same total elapsed time and the
				// combined affected count.
				sqlLogList.add(new SQLLog(SQL, Calendar.getInstance().getTimeInMillis() - starttimes, affectedrows));
			}
		}
		return affectedrows;
	}

	private void close(Connection conn, PreparedStatement statement) {
		if (statement != null) {
			try {
				statement.close();
				statement = null;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		if (conn != null) {
			// 归还连接到连接池
			new DBConnectPool().close(this.databasekey, conn);
		}
	}

	public String getDateTime_Str() {
		// Formats the current local time as "yyyy-MM-dd HH:mm:ss".
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(calendar.getTime());
	}

}
