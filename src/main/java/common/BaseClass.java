/*
 * Base for business classes. Each instance owns a DBConnect, and all instances share two static
 * caches: one for each table's key column and one for the last ID handed out per table. A table's
 * IDs are read from its maximum once and then increased in memory under a lock, so later calls do
 * not query again. It also provides fixed date and time formatting.
 */
package common;

import common.data.Rows;
import common.data.db.DBConnect;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * <b>业务基类</b>
 * 
 * <p>提供数据库连接、表ID生成及日期格式化</p>
 */
public class BaseClass {

	/**
	 * 表关联方式
	 */
	public enum JOINTYPE {
		inner
	}

	/**
	 * 数据库连接
	 */
	public DBConnect dbConnect = new DBConnect();

	/**
	 * 各表当前最大ID
	 */
	private static HashMap<String, Long> tableIdMap = new HashMap<String, Long>();

	/**
	 * 各表唯一字段
	 */
	private static HashMap<String, String> uniqueColumnMap = new HashMap<String, String>();

	/**
	 * <b>获取表的唯一字段</b>
	 * <p>取 sys_object.uniquecolumnname，未登记时为 表名+id</p>
	 */
	protected static String getUniqueColumnName(DBConnect dbConnect, String tablename) throws YosException {
		// The result is cached per table name for the life of the process. A missing or blank
		// uniquecolumnname falls back to the table name plus "id", so table t gives tid.
		synchronized (uniqueColumnMap) {
			if (!uniqueColumnMap.containsKey(tablename)) {
				Rows rows = dbConnect.runSqlQuery("select uniquecolumnname from sys_object where table_name='" + tablename.replace("'", "''") + "'");
				String uniquecolumnname = rows.isNotEmpty() ? rows.getRow(0).getString("uniquecolumnname") : "";
				uniqueColumnMap.put(tablename, uniquecolumnname.equals("") ? tablename + "id" : uniquecolumnname);
			}
			return uniqueColumnMap.get(tablename);
		}
	}

	/**
	 * <b>生成表的新ID</b>
	 * @param tablename 表名
	 * @return 新ID
	 */
	public long createTableID(String tablename) throws YosException {
		return createTableID(tablename, 1)[0];
	}

	/**
	 * <b>批量生成表的新ID</b>
	 * @param tablename 表名
	 * @param count 数量
	 * @return 新ID数组
	 */
	public long[] createTableID(String tablename, int count) throws YosException {
		// Holds tableIdMap and, on a table's first use, takes uniqueColumnMap inside it; the code
		// here only takes these two locks in that order.
		synchronized (tableIdMap) {
			if (!tableIdMap.containsKey(tablename)) {
				String uniquecolumnname = getUniqueColumnName(dbConnect, tablename);
				// ifnull makes an empty table start at 0, so this query always returns one row.
				Rows rows = dbConnect.runSqlQuery("select ifnull(max(" + uniquecolumnname + "),0) as maxid from " + tablename);
				tableIdMap.put(tablename, rows.getRow(0).getLong("maxid"));
			}
			long[] ids = new long[count];
			long id = tableIdMap.get(tablename);
			// Example: a stored maximum of 100 and a count of 3 give 101, 102 and 103, and 103 is
			// stored for the next call. A count of 0 returns an empty array and changes nothing.
			for (int i = 0; i < count; i++) {
				ids[i] = ++id;
			}
			tableIdMap.put(tablename, id);
			return ids;
		}
	}

	/**
	 * <b>当前时间</b> yyyy-MM-dd HH:mm:ss
	 */
	public static String getDateTime_Str() {
		return getDateTime_Str(Calendar.getInstance().getTime());
	}

	/**
	 * <b>当前日期</b> yyyy-MM-dd
	 */
	public static String getDate_Str() {
		return getDate_Str(Calendar.getInstance().getTime());
	}

	/**
	 * <b>格式化时间</b> yyyy-MM-dd HH:mm:ss
	 */
	public static String getDateTime_Str(Date date) {
		// A new formatter is created per call because SimpleDateFormat is not thread-safe and
		// these methods are static.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * <b>格式化日期</b> yyyy-MM-dd
	 */
	public static String getDate_Str(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
