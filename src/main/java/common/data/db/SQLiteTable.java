/*
 * Describes one table of the in-memory SQLite store by its name and collects its column
 * definitions. create issues "create table if not exists", so columns must be added first, and an
 * existing table is left as it is. makeData starts a row to insert, and deleteData removes rows
 * matching a raw where clause.
 */
package common.data.db;

import common.YosException;

import java.util.ArrayList;

/**
 * <b>SQLite缓存表</b>
 */
public class SQLiteTable {

	/**
	 * 字段类型
	 */
	public enum FieldType {
		DATETIME, DATE, INT, BIGINT, VARCHAR
	}

	private String tablename;
	private ArrayList<String> columnlist = new ArrayList<String>();

	private SQLiteTable(String tablename) {
		this.tablename = tablename;
	}

	public static SQLiteTable getTable(String tablename) {
		return new SQLiteTable(tablename);
	}

	String getTablename() {
		return tablename;
	}

	/**
	 * <b>表是否不存在</b>
	 */
	public boolean dosNotExist() throws YosException {
		return SQLiteMemory.runSqlQuery("select name from sqlite_master where type='table' and name='" + tablename.replace("'", "''") + "'").isEmpty();
	}

	public void addColumn(String column_name, FieldType type) throws YosException {
		// Stored as "name TYPE", so ("ts", DATETIME) gives "ts DATETIME".
		columnlist.add(column_name + " " + type.name());
	}

	public void create() throws YosException {
		SQLiteMemory.runSqlUpdate("create table if not exists " + tablename + " (" + String.join(",", columnlist) + ")");
	}

	public SQLiteTableData makeData() throws YosException {
		return new SQLiteTableData(this);
	}

	public void deleteData(String whereCondition) {
		try {
			// Errors are printed rather than thrown, so callers cannot tell whether any rows were
			// deleted.
			SQLiteMemory.runSqlUpdate("delete from " + tablename + " where " + whereCondition);
		} catch (YosException e) {
			e.printStackTrace();
		}
	}
}
