/*
 * Collects column values for one row of a SQLiteTable and inserts it with a prepared statement,
 * binding every value as a parameter. Setting a column again replaces its value but keeps its
 * original position.
 */
package common.data.db;

import common.YosException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * <b>SQLite缓存表的一行数据</b>
 */
public class SQLiteTableData {
	private SQLiteTable sqLiteTable;
	private LinkedHashMap<String, Object> valueMap = new LinkedHashMap<String, Object>();

	SQLiteTableData(SQLiteTable sqLiteTable) {
		this.sqLiteTable = sqLiteTable;
	}

	public void set(String column, Object value) throws YosException {
		valueMap.put(column, value);
	}

	/**
	 * @param istext 长文本（请求内容、SQL语句），以参数绑定写入，引号等无需转义
	 */
	public void set(String column, String value, boolean istext) throws YosException {
		valueMap.put(column, value);
	}

	public void insert() throws YosException {
		// Example: columns a then b give "insert into t (a,b) values (?,?)", with the values bound
		// in that same order.
		String sql = "insert into " + sqLiteTable.getTablename() + " (" + String.join(",", valueMap.keySet()) + ") values ("
				+ String.join(",", Collections.nCopies(valueMap.size(), "?")) + ")";
		SQLiteMemory.runSqlUpdate(sql, new ArrayList<Object>(valueMap.values()));
	}
}
