/*
 * Decides whether the current user must still pay to use a system app, and returns true only when
 * payment is owed. isNeedPay runs a chain of early exits based on the site parameters, the
 * controller's user type, a trial-period table and the site's system partitions. It then looks for
 * a paid, undeleted and unexpired order item that covers the app. escapeLiteral prepares the app
 * id before it is placed inside the quoted JSON_CONTAINS literals.
 */
package beans.accountpay;

import beans.parameter.Parameter;

import common.BaseClass;
import common.Controller;
import common.YosException;
import common.data.QuerySQL;
import common.data.Rows;
import common.data.SQLFactory;
import common.data.db.DBConnect;

public class AccountPay {
    /**
     *
     * @param controller controller
     * @return 是否处理收费逻辑！true->就是需要进行收费操作
     */
    public static boolean isNeedPay(Controller controller, String systemappid) throws YosException {
        String siteid = controller.siteid;
        int usertype = controller.usertype;
        DBConnect dbConnect = controller.dbConnect;
        long userid = controller.userid;
        long sys_enterpriseid = controller.sys_enterpriseid;


        // The switch is on only for the exact text "1" or "true"; any other value, such as "TRUE"
        // or "0", turns off charging for the whole site.
        boolean sys_payswitch = Parameter.get(siteid, "sys_payswitch").equals("1") || Parameter.get(siteid, "sys_payswitch").equals("true");
        if (!sys_payswitch) {
            return false;
        }
        // This is parsed before the user-type check, so once the switch is on, a non-numeric value
        // throws NumberFormatException for every caller. Values other than 1 and 2 leave the final
        // query with no owner condition.
        int sys_payincidence = Integer.parseInt(Parameter.get(siteid, "sys_payincidence")); // 1:个人付款 2:企业付款
        if (usertype != 21 && usertype != 22) {
            return false;
        }

        // A trial counts only while today is strictly before enddate, so a trial that ends today
        // no longer waives payment, whereas order items below stay valid through their enddate.
        Rows rows = dbConnect.runSqlQuery(" SELECT 1 from sys_usertrialperiod WHERE siteid='" + siteid + "' and userid='" + userid + "' and CURRENT_DATE <enddate ");
        if (rows.isNotEmpty()) {
            return false;
        }

        // JSON_CONTAINS needs the id to be valid JSON. With systemappids [101,102] and systemappid
        // "101", a row matches and the checks continue; an app outside every partition of the site
        // is free.
        rows = dbConnect.runSqlQuery("SELECT 1 from sys_site_systempartition WHERE siteid='" + siteid + "' and JSON_CONTAINS(systemappids, '" + escapeLiteral(systemappid) + "') ");
        if (rows.isEmpty()) {
            return false;
        }

        // Under personal payment, type 22 users also need a current paid order held by a leader of
        // their enterprise. If there is none they must pay; otherwise their own order is checked
        // below.
        if (sys_payincidence == 1 && usertype == 22) {
            QuerySQL querySQL = SQLFactory.createQuerySQL(dbConnect, "sys_payorderitems", "sys_payorderitemsid").setSiteid(siteid);
            querySQL.addJoinTable(BaseClass.JOINTYPE.inner, "sys_payorder", "sys_payorder", "sys_payorderid=:sys_payorderid and siteid=:siteid");
            querySQL.addJoinTable(BaseClass.JOINTYPE.inner, "sys_site_systempartition", "sys_site_systempartition", "sys_site_systempartition.sys_site_systempartitionid = sys_payorder.sys_site_systempartitionid and sys_site_systempartition.siteid = sys_payorder.siteid");
            querySQL.setWhere("CURRENT_DATE <= sys_payorderitems.enddate and sys_payorder.ispaid = 1  and sys_payorder.deleted = 0 and JSON_CONTAINS(sys_site_systempartition.systemappids, '" + escapeLiteral(systemappid) + "')");
            querySQL.setWhere("sys_payorderitems.userid in (SELECT userid from sys_enterprise_hr WHERE sys_enterpriseid=" + sys_enterpriseid + " and isleader=1)");
            rows = querySQL.query();
            if (rows.isEmpty()) {
                return true;
            }
        }

        QuerySQL querySQL = SQLFactory.createQuerySQL(dbConnect, "sys_payorderitems", "sys_payorderitemsid").setSiteid(siteid);
        querySQL.addJoinTable(BaseClass.JOINTYPE.inner, "sys_payorder", "sys_payorder", "sys_payorderid=:sys_payorderid and siteid=:siteid");
        querySQL.addJoinTable(BaseClass.JOINTYPE.inner, "sys_site_systempartition", "sys_site_systempartition", "sys_site_systempartition.sys_site_systempartitionid = sys_payorder.sys_site_systempartitionid and sys_site_systempartition.siteid = sys_payorder.siteid");
        querySQL.setWhere("CURRENT_DATE <= sys_payorderitems.enddate and sys_payorder.ispaid = 1  and sys_payorder.deleted = 0 and JSON_CONTAINS(sys_site_systempartition.systemappids, '" + escapeLiteral(systemappid) + "')");
        if (sys_payincidence == 1) {
            querySQL.setWhere("sys_payorderitems.userid=" + userid);
        } else if (sys_payincidence == 2) {
            querySQL.setWhere("sys_payorderitems.sys_enterpriseid=" + sys_enterpriseid);
        }
        rows = querySQL.query();
        if (rows.isEmpty()) {
            return true;
        } else {
            return false;
        }

    }

    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        // For example, a'b\c becomes a''b\\c, so the value stays inside its single-quoted SQL
        // literal.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
