/*
 * Reads configuration values from the database: a global value from sys_parameter by parameter
 * name, or a per-site value from the sys_site_parameter column named by the key. Each call runs
 * one query and yields "" when no row matches.
 */
package beans.parameter;

import common.YosException;
import common.data.Rows;
import common.data.db.DBConnect;

/**
 * <b>系统参数及站点参数</b>
 * 
 * <p>系统参数取 sys_parameter，站点参数取 sys_site_parameter 中站点行的同名字段，未设置时返回空字符串</p>
 */
public class Parameter {

	public static String get(String key) throws YosException {
		Rows rows = new DBConnect().runSqlQuery("select value from sys_parameter where parameter='" + key.replace("'", "''") + "'");
		return rows.isNotEmpty() ? rows.getRow(0).getString("value") : "";
	}

	public static String get(String siteid, String key) throws YosException {
		// Backticks are stripped from the key before it is used as the selected column name.
		Rows rows = new DBConnect().runSqlQuery("select `" + key.replace("`", "") + "` as value from sys_site_parameter where siteid='" + siteid.replace("'", "''") + "'");
		return rows.isNotEmpty() ? rows.getRow(0).getString("value") : "";
	}
}
