/*
 * Finds every direct and indirect subordinate of the current user by following sys_hr.superiorhrid
 * downward within the controller's site, one query per level. It then returns their hrid or userid
 * values, and it relies on setYosapi having already filled hrid and siteid.
 */
package beans.user;

import common.Controller;
import common.YosException;
import common.data.Row;
import common.data.Rows;

import java.util.ArrayList;

/**
 * <b>人员上下级</b>
 * 
 * <p>sys_hr.superiorhrid 为直属上级</p>
 */
public class User {

	/**
	 * <b>当前登陆人的所有下级人员（多级）</b>
	 */
	private static Rows getSubHrRows(Controller controller) throws YosException {
		Rows subRows = new Rows();
		ArrayList<Long> hrids = new ArrayList<Long>();
		if (controller.hrid > 0) {
			hrids.add(controller.hrid);
		}
		// Walks the hierarchy one level per pass. For example, hrid 5 queries (5) and gets 7 and
		// 8, then (7, 8) gets 9, then (9) gets nothing and the loop ends. An hrid of 0 skips the
		// loop entirely.
		while (!hrids.isEmpty()) {
			Rows rows = controller.dbConnect.runSqlQuery("select hrid,userid from sys_hr where siteid='" + controller.siteid.replace("'", "''")
					+ "' and superiorhrid in " + hrids.toString().replace("[", "(").replace("]", ")"));
			hrids = new ArrayList<Long>();
			for (Row row : rows) {
				// Leaving out the current hrid and any hrid already collected keeps a loop in the
				// superior chain from repeating forever.
				if (row.getLong("hrid") != controller.hrid && !subRows.toArrayList("hrid").contains(row.getString("hrid"))) {
					subRows.add(row);
					hrids.add(row.getLong("hrid"));
				}
			}
		}
		return subRows;
	}

	public static ArrayList<Long> getSubHrIds(Controller controller) throws YosException {
		return getSubHrRows(controller).toArrayList("hrid", new ArrayList<Long>());
	}

	public static ArrayList<Long> getSubUserIds(Controller controller) throws YosException {
		return getSubHrRows(controller).toArrayList("userid", new ArrayList<Long>());
	}
}
