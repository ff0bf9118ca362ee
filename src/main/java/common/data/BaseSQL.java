/*
 * Holds the table name, alias, key column, column list and WHERE fragments that the query, insert
 * and update builders share. The constructors read the key column through getUniqueColumnName and
 * the table's columns from INFORMATION_SCHEMA over the given connection. Each setter appends one
 * finished condition and returns the builder as the subclass type T, so calls can be chained.
 */
package common.data;

import common.BaseClass;
import common.Controller;
import common.YosException;
import common.data.db.DBConnect;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <b>SQL构建基类</b>
 * 
 * <p>QuerySQL、InsertSQL、UpdateSQL 的公共部分：表信息及条件</p>
 */
public class BaseSQL<T extends BaseSQL<T>> extends BaseClass {
	protected Controller controller;
	protected DBConnect dbConnect;
	protected String tablename;
	protected String table_alias;
	protected String uniquecolumnname;
	/**
	 * Keyed by table name; the constructor stores the main table's column names here in ordinal
	 * order.
	 */
	protected HashMap<String, ArrayList<String>> tableColumnNames = new HashMap<String, ArrayList<String>>();
	/**
	 * Each entry is a finished SQL fragment, kept in the order added; setWhere(fieldname, value)
	 * quotes its value through SQLFactory.toSQLValue, while setWhere(condition) stores its text as
	 * given.
	 */
	protected ArrayList<String> wherelist = new ArrayList<String>();

	/**
	 * Runs the DBConnect constructor first and then keeps the controller so parameterDo can fill
	 * $name$ markers; with the DBConnect constructor the controller stays null.
	 */
	protected BaseSQL(Controller controller, String tablename) throws YosException {
		this(controller.dbConnect, tablename);
		this.controller = controller;
	}

	protected BaseSQL(DBConnect dbConnect, String tablename) throws YosException {
		this.dbConnect = dbConnect;
		this.tablename = tablename;
		// The alias starts equal to the table name, so conditions read tablename.column.
		this.table_alias = tablename;
		this.uniquecolumnname = getuniquecolumnname(tablename);
		// The column list is read from the database on each construction and is not shared between
		// builders.
		tableColumnNames.put(tablename, getTableColumnNames(tablename));
	}

	public T setSiteid(String siteid) throws YosException {
		return setWhere("siteid", siteid);
	}

	@SuppressWarnings("unchecked")
	public T setUniqueid(long uniqueid) {
		// The id is a long and goes in unquoted, e.g. alias orders, key column ordersid and id 5
		// give orders.ordersid=5.
		wherelist.add(table_alias + "." + uniquecolumnname + "=" + uniqueid);
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setWhere(String condition) throws YosException {
		wherelist.add(condition);
		return (T) this;
	}

	/**
	 * <b>字段等于条件</b>
	 */
	@SuppressWarnings("unchecked")
	public T setWhere(String fieldname, Object value) throws YosException {
		// Example: ("siteid", "D5") adds tablename.siteid='D5'; a null value gives =NULL, which is
		// never true in SQL and so matches no row.
		wherelist.add(table_alias + "." + fieldname + "=" + SQLFactory.toSQLValue(value));
		return (T) this;
	}

	/**
	 * <b>条件中的 $字段$ 以当前登陆人信息替换</b>
	 */
	protected String parameterDo(String sqlfragment) throws YosException {
		// Without a controller the fragment comes back unchanged, with its $name$ markers still in
		// the text.
		return controller == null ? sqlfragment : SQLFactory.replaceControllerParameters(controller, sqlfragment);
	}

	/**
	 * <b>表的字段列表</b>
	 */
	protected ArrayList<String> getTableColumnNames(String tablename) throws YosException {
		// Single quotes in the table name are doubled inside the literal; database() limits the
		// lookup to the connection's current schema, and ORDINAL_POSITION keeps the table's column
		// order.
		return dbConnect.runSqlQuery("select column_name as column_name from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA=database() and TABLE_NAME='"
				+ tablename.replace("'", "''") + "' order by ORDINAL_POSITION").toArrayList("column_name");
	}

	/**
	 * <b>数据版本字段</b>（乐观锁）
	 */
	protected String getdataversioncolumnname(String tablename) {
		// The table name is ignored, so every table uses the same version column.
		return "dataversion";
	}

	protected String getuniquecolumnname(String tablename) throws YosException {
		return getUniqueColumnName(dbConnect, tablename);
	}

	/**
	 * <b>字段的数据类型</b>，如 date、datetime
	 */
	protected String getColumnType(String tablename, String columnname) throws YosException {
		Rows rows = dbConnect.runSqlQuery("select data_type as data_type from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA=database() and TABLE_NAME='"
				+ tablename.replace("'", "''") + "' and COLUMN_NAME='" + columnname.replace("'", "''") + "'");
		// Returns an empty string when no such column exists; otherwise the type is lowercased,
		// e.g. DATETIME becomes datetime.
		return rows.isNotEmpty() ? rows.getRow(0).getString("data_type").toLowerCase() : "";
	}
}
