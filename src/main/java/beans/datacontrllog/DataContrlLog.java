/*
 * Builds, without running it, an insert into sys_contrllog that records an action on a row of
 * another table, stamped with the controller's user, site and the current date.
 */
package beans.datacontrllog;

import common.Controller;
import common.YosException;
import common.data.InsertSQL;
import common.data.SQLFactory;

public class DataContrlLog {
	/**
	 * The caller must execute the returned InsertSQL; each call takes a fresh id from
	 * controller.createTableID.
	 */
	public static InsertSQL createLog(Controller controller, String ownertable, long ownerid, String action, String remarks) throws YosException {
		InsertSQL insertSQL = SQLFactory.createInsertSQL(controller, "sys_contrllog");
		insertSQL.setValue("sys_contrllogid", controller.createTableID("sys_contrllog"));
		insertSQL.setValue("ownertable", ownertable);
		insertSQL.setValue("ownerid", ownerid);
		insertSQL.setValue("action", action);
		insertSQL.setValue("remarks", remarks);
		insertSQL.setValue("actionuserid", controller.userid);
		insertSQL.setValue("actionby", controller.username);
		insertSQL.setValue("siteid", controller.siteid);
		insertSQL.setDateValue("actiondate");
		return insertSQL;
	}
}
