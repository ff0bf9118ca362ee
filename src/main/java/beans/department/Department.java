/*
 * Maintains and reads department structure for the controller's site. Two synchronized rebuild
 * methods run SQL that SQLFactory builds from named entries for Department: one refreshes
 * hierarchy data and one replaces the department-staff relation table. The reader methods return
 * child department ids and the user ids of department leaders.
 */
package beans.department;

import common.BaseClass;
import common.Controller;
import common.YosException;
import common.data.QuerySQL;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;

import java.util.ArrayList;

public class Department extends BaseClass {



    /**
     * 部门层级信息创建
     * @param controller controller
     * @throws YosException 异常
     */
    public synchronized static void RefreshDepartmentMsg(Controller controller) throws YosException {
        // Both rebuild methods are static synchronized and lock on the Department class, so within
        // one JVM they never overlap.
        SQLFactory sqlFactory = new SQLFactory(new Department(), "部门层级信息创建");
        sqlFactory.addParameter("siteid", controller.siteid);
        controller.dbConnect.runSqlUpdate(sqlFactory.getSQL());
    }

    /**
     * 部门人员关系计算
     * @param controller controller
     * @throws YosException 异常
     */
    public synchronized static void CaculateDepartmentHr(Controller controller) throws YosException {
        SQLFactory sqlFactory = new SQLFactory(new Department(), "部门人员关系查询");
        sqlFactory.addParameter("siteid", controller.siteid);
        Rows rows = controller.dbConnect.runSqlQuery(sqlFactory.getSQL());
        ArrayList<String> sqlist = new ArrayList<>();
        // The delete comes first in the list so the site's old relations are cleared before the
        // new rows go in; an empty query result leaves the site with no relations.
        sqlist.add("delete from sys_departmenthrid where siteid='" + controller.siteid + "'");
        // Ids are allocated in one batch with one per result row, and the index i pairs row i with
        // id i.
        long[] sys_departmenthridids = controller.createTableID("sys_departmenthrid", rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.getRow(i);
            SQLFactory addsql = new SQLFactory(new Department(), "部门人员关系创建");
            addsql.addParameter("siteid", controller.siteid);
            addsql.addParameter("sys_departmenthridid", sys_departmenthridids[i]);
            addsql.addParameter("departmentid", row.getLong("departmentid"));
            addsql.addParameter("hrid", row.getLong("hrid"));
            sqlist.add(addsql.getSQL());
        }
        controller.dbConnect.runSqlUpdate(sqlist);
    }


    /**
     * 获取下级部门id
     * @param controller
     * @param departmentid 当前部门id
     */
    public static ArrayList<Long> getSubDepartmentIds(Controller controller, long departmentid) throws YosException {
        SQLFactory sqlFactory = new SQLFactory(new Department(), "下级部门id获取");
        sqlFactory.addParameter("siteid", controller.siteid);
        sqlFactory.addParameter("departmentid", departmentid);
        Rows rows = controller.dbConnect.runSqlQuery(sqlFactory.getSQL());

        // Only the departmentid column is collected, in query order.
        return rows.toArrayList("departmentid", new ArrayList<>());
    }

    /**
     * 获取部门负责人
     * @param controller
     */
    public static ArrayList<Long> getLeaderUserids(Controller controller, long departmentid) throws YosException {
        QuerySQL querySQL = SQLFactory.createQuerySQL(controller, "sys_hr", "userid").setSiteid(controller.siteid);
        querySQL.setWhere("departmentid",departmentid);
        querySQL.setWhere("isleader",1);

        Rows rows = querySQL.query();

        return rows.toArrayList("userid", new ArrayList<>());
    }

    /**
     * 获取部门负责人
     * @param controller
     */
    public static ArrayList<Long> getLeaderUserids(Controller controller) throws YosException {
        // Uses the current user's department, so it returns the leaders of the caller's own
        // department.
        return getLeaderUserids(controller, controller.departmentid);
    }


}
