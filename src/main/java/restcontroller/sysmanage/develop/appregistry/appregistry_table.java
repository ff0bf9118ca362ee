/*
 * Looks up one column's settings for a site's table in sys_systemapp_tablecols, by site, table ID
 * and column name. Each public method runs its own query. When no row exists, they fall back to
 * filter mode 0 and not sortable.
 */
package restcontroller.sysmanage.develop.appregistry;

import common.YosException;
import common.data.Rows;
import common.data.db.DBConnect;

/**
 * <b>应用注册：表格栏位设置</b>
 * 
 * <p>sys_systemapp_tablecols 中站点各表格栏位的筛选方式及是否可排序</p>
 */
public class appregistry_table {

	private static Rows getTableCol(String siteid, long tableid, String columnname) throws YosException {
		return new DBConnect().runSqlQuery("select `filter`,sortable from sys_systemapp_tablecols where siteid='" + siteid.replace("'", "''")
				+ "' and tableid=" + tableid + " and columnname='" + columnname.replace("'", "''") + "'");
	}

	/**
	 * <b>栏位筛选方式</b>：0不可筛选，1精确，2范围或模糊
	 */
	public static int getTableColFilter(String siteid, long tableid, String columnname) throws YosException {
		Rows rows = getTableCol(siteid, tableid, columnname);
		return rows.isNotEmpty() ? rows.getRow(0).getInteger("filter") : 0;
	}

	/**
	 * <b>栏位是否可排序</b>
	 */
	public static boolean getTableColSortable(String siteid, long tableid, String columnname) throws YosException {
		Rows rows = getTableCol(siteid, tableid, columnname);
		// sortable reads as true for a nonzero number, for true, and for the strings "1" or
		// "true", following Row.getBoolean.
		return rows.isNotEmpty() && rows.getRow(0).getBoolean("sortable");
	}
}
