/*
 * Looks up system app names and codes by id through a static RowsMap cache shared by all three
 * methods. The first call fills the cache with the whole sys_systemapp table. Later misses query
 * only that id and cache it when found, and an unknown id yields an empty string.
 */
package beans.systemapp;

import common.Controller;
import common.YosException;
import common.data.Rows;
import common.data.RowsMap;
import common.data.db.DBConnect;

public class SystemApp {
    /**
     * Keyed by the id as a string, so 5 is stored under "5"; each value holds the matching rows,
     * and only the first is read.
     */
    private static RowsMap rowsMap = new RowsMap();
    public static String getSystemAppName(Controller controller, long systemappid) throws YosException {
        if (rowsMap.isEmpty()) {  // 为空，首次获取
            // If sys_systemapp is empty the map stays empty, so every call reloads the full table.
            rowsMap = controller.dbConnect.runSqlQuery("select systemappid,systemapp,systemappname from sys_systemapp").toRowsMap("systemappid");
        } else if (!rowsMap.containsKey(String.valueOf(systemappid))) {  // 不为空，但是没有该systemappid
            Rows rows = controller.dbConnect.runSqlQuery("select systemappid,systemapp,systemappname from sys_systemapp where systemappid=" + systemappid);
            if (rows.isNotEmpty()) {
                rowsMap.put(String.valueOf(systemappid), rows);
            }
        }

        if (rowsMap.containsKey(String.valueOf(systemappid))) {
            return rowsMap.get(String.valueOf(systemappid)).get(0).getString("systemappname");
        } else {
            // Ids that are not found are not cached, so each lookup of them queries the database
            // again.
            return "";
        }
    }

    /**
     * Same lookup without a controller: each query opens a new DBConnect instead of using a
     * request's connection.
     */
    public static String getSystemAppName(long systemappid) throws YosException {
        if (rowsMap.isEmpty()) {  // 为空，首次获取
            rowsMap = new DBConnect().runSqlQuery("select systemappid,systemapp,systemappname from sys_systemapp").toRowsMap("systemappid");
        } else if (!rowsMap.containsKey(String.valueOf(systemappid))) {  // 不为空，但是没有该systemappid
            Rows rows = new DBConnect().runSqlQuery("select systemappid,systemapp,systemappname from sys_systemapp where systemappid=" + systemappid);
            if (rows.isNotEmpty()) {
                rowsMap.put(String.valueOf(systemappid), rows);
            }
        }

        if (rowsMap.containsKey(String.valueOf(systemappid))) {
            return rowsMap.get(String.valueOf(systemappid)).get(0).getString("systemappname");
        } else {
            return "";
        }
    }

    public static String getSystemApp(long systemappid) throws YosException {
        if (rowsMap.isEmpty()) {  // 为空，首次获取
            rowsMap = new DBConnect().runSqlQuery("select systemappid,systemapp,systemappname from sys_systemapp").toRowsMap("systemappid");
        } else if (!rowsMap.containsKey(String.valueOf(systemappid))) {  // 不为空，但是没有该systemappid
            Rows rows = new DBConnect().runSqlQuery("select systemappid,systemapp,systemappname from sys_systemapp where systemappid=" + systemappid);
            if (rows.isNotEmpty()) {
                rowsMap.put(String.valueOf(systemappid), rows);
            }
        }

        if (rowsMap.containsKey(String.valueOf(systemappid))) {
            // Returns the systemapp column, where the other two methods return systemappname.
            return rowsMap.get(String.valueOf(systemappid)).get(0).getString("systemapp");
        } else {
            return "";
        }
    }
}
