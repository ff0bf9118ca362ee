/*
 * Builds a small department tree on site D5, plus one D5B department whose parent id points into
 * D5, and checks the Department helpers: path ids, the department-to-person rows built from the
 * tree, sub-departments and leaders. A second run of the department-person calculation gives the
 * same D5 rows and leaves D5B's row alone.
 */
package beans.department;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.data.db.DBConnect;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * 部门：层级信息、部门人员关系、下级部门及负责人
 */
public class DepartmentTest {
	private static final DBConnect db = new DBConnect();

	@Before
	public void setUp() throws Exception {
		// Clears both sites before every test.
		for (String t : new String[] { "sys_department", "sys_hr", "sys_departmenthrid" }) {
			db.runSqlUpdate("delete from " + t + " where siteid in ('D5','D5B')");
		}
		// 950011 has child 950012 and grandchild 950013; 950014 is a separate root; 950015 is on
		// D5B but its parent is 950011.
		db.runSqlUpdate("insert into sys_department(departmentid,siteid,departmentname,parentid) values (950011,'D5','总部',0),(950012,'D5','销售部',950011),(950013,'D5','销售一组',950012),(950014,'D5','仓库',0),(950015,'D5B','他站',950011)");
		// Leaders are 950001 in 950011 and 950002 in 950012; 950006 leads the D5B department.
		db.runSqlUpdate("insert into sys_hr(hrid,userid,siteid,name,departmentid,isleader) values (950001,951001,'D5','甲',950011,1),(950002,951002,'D5','乙',950012,1),(950003,951003,'D5','丙',950013,0),(950004,951004,'D5','丁',950014,0),(950006,951006,'D5B','戊',950015,1)");
		// A D5B row existing before the calculation, used to check that recalculating D5 keeps it.
		db.runSqlUpdate("insert into sys_departmenthrid(sys_departmenthridid,siteid,departmentid,hrid) values (950001,'D5B',950015,950006)");
	}

	static Controller controller(long departmentid) throws Exception {
		Controller c = new Controller(new JSONObject());
		c.siteid = "D5";
		c.departmentid = departmentid;
		return c;
	}

	/**
	 * Returns column p of every row as a list printed like [a, b].
	 */
	static String pairs(String sql) throws Exception {
		return db.runSqlQuery(sql).toArrayList("p").toString();
	}

	@Test
	public void departmentsOfSite() throws Exception {
		Controller c = controller(950011);
		Department.RefreshDepartmentMsg(c);
		// pathids lists the ancestors from the root down to the department itself, e.g. 950013
		// gives 950011,950012,950013.
		assertEquals("[950011, 950011,950012, 950011,950012,950013, 950014]", pairs("select pathids p from sys_department where siteid='D5' order by departmentid"));
		Department.CaculateDepartmentHr(c);
		// Each person is linked to their own department and every ancestor, e.g. 950003 in 950013
		// appears under 950011, 950012 and 950013.
		String expected = "[950011-950001, 950011-950002, 950011-950003, 950012-950002, 950012-950003, 950013-950003, 950014-950004]";
		String sql = "select concat(departmentid,'-',hrid) p from sys_departmenthrid where siteid='D5' order by departmentid,hrid";
		assertEquals(expected, pairs(sql));
		// The grandchild is included, while the D5B child 950015 is left out.
		assertEquals(Arrays.asList(950012L, 950013L), Department.getSubDepartmentIds(c, 950011));
		// Leaders come back as user ids, not person ids.
		assertEquals(Arrays.asList(951002L), Department.getLeaderUserids(c, 950012));
		// Without a department id the result here is the leader of 950011, the department set on
		// the controller.
		assertEquals(Arrays.asList(951001L), Department.getLeaderUserids(c));
		// 重算时整站重写，不重复，不动他站
		Department.CaculateDepartmentHr(c);
		assertEquals(expected, pairs(sql));
		assertEquals("[950015-950006]", pairs(sql.replace("'D5'", "'D5B'")));
	}

	@Test
	public void subDepartmentsEdges() throws Exception {
		Controller c = controller(0);
		// A department without children and department 0 both give empty lists, and department 0
		// has no leaders.
		assertEquals(0, Department.getSubDepartmentIds(c, 950013).size());
		assertEquals(0, Department.getSubDepartmentIds(c, 0).size());
		assertEquals(0, Department.getLeaderUserids(c).size());
		assertEquals(0, Department.getLeaderUserids(c, 950013).size());
	}
}
