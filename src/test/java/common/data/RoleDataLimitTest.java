/*
 * Seeds site D5 with an HR tree, departments, enterprise links, user roles and role data limits,
 * then checks which rows a user may see. Rows are read through SQLFactory.createQuerySQL, through
 * SQLProcess, and through a querytemplet controller that runs a named SQL template. Role 950001
 * (user 950001) limits sys_listsortscheme to public names and sys_hr to :subhrids. Role 950002
 * (user 950008) has an empty statement on sys_hr, which placeholders rewrites case by case.
 */
package common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.YosException;
import common.data.db.DBConnect;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import restcontroller.sysmanage.develop.querytemplet.querytemplet;

/**
 * 角色数据权限：QuerySQL 与经 SQLProcess 的模板
 */
public class RoleDataLimitTest {
	private static final DBConnect db = new DBConnect();

	@Before
	public void setUp() throws Exception {
		// Clears both test sites first so every test starts from the same rows. In the HR chain
		// 950001 is above 950002, which is above 950003, and departments 950011, 950012 and 950013
		// form a chain beside 950014.
		for (String t : new String[] { "sys_hr", "sys_department", "sys_enterprise_hr", "sys_enterprise_tradefield", "sys_userrole", "sys_role_datalimit", "sys_listsortscheme" }) {
			db.runSqlUpdate("delete from " + t + " where siteid in ('D5','D5B')");
		}
		db.runSqlUpdate("insert into sys_hr(hrid,userid,siteid,departmentid,superiorhrid) values (950001,950001,'D5',950011,0),(950002,950002,'D5',950012,950001),(950003,950003,'D5',950013,950002),(950004,950004,'D5',950014,0),(950005,950005,'D5',950012,0),(950006,950008,'D5',950014,0)");
		db.runSqlUpdate("insert into sys_department(departmentid,siteid,parentid) values (950011,'D5',0),(950012,'D5',950011),(950013,'D5',950012),(950014,'D5',0)");
		db.runSqlUpdate("insert into sys_enterprise_hr(sys_enterprise_hrid,siteid,userid,sys_enterpriseid) values (950031,'D5',950008,950099),(950032,'D5',950009,950021),(950033,'D5',950009,950022)");
		db.runSqlUpdate("insert into sys_enterprise_tradefield(sys_enterprise_tradefieldid,siteid,sys_enterpriseid,hrid) values (950041,'D5',950022,950003),(950042,'D5',950023,950004),(950043,'D5',950022,950004)");
		db.runSqlUpdate("insert into sys_userrole(sys_userroleid,siteid,userid,roleid) values (950001,'D5',950001,950001),(950002,'D5',950008,950002)");
		db.runSqlUpdate("insert into sys_role_datalimit(sys_role_datalimitid,siteid,roleid,table_name,sqlstr) values (950001,'D5',950001,'sys_listsortscheme','name like ''公开%'''),(950002,'D5',950001,'sys_hr','hrid in :subhrids'),(950003,'D5',950002,'sys_hr','')");
		db.runSqlUpdate("insert into sys_listsortscheme(sys_listsortschemeid,siteid,userid,name) values (950001,'D5',950001,'公开方案'),(950002,'D5',950001,'私有方案')");
	}

	/**
	 * Fills the session fields that the limit placeholders draw on: hrid 950001, department 950011
	 * and enterprise 950021 stay fixed, while the user and the client vary.
	 */
	static <T extends Controller> T controller(T c, long userid, String systemclient) {
		c.siteid = "D5";
		c.userid = userid;
		c.hrid = 950001;
		c.departmentid = 950011;
		c.sys_enterpriseid = 950021;
		c.systemclient = systemclient;
		return c;
	}

	static JSONObject token(String accesstoken) {
		return JSONObject.parseObject("{\"accesstoken\":\"" + accesstoken + "\"}");
	}

	/**
	 * Sorts the ids so the comparison does not depend on row order.
	 */
	static String ids(Rows rows, String column) {
		ArrayList<Long> list = rows.toArrayList(column, new ArrayList<Long>());
		Collections.sort(list);
		return list.toString();
	}

	static String query(Controller c, String table, String column) throws Exception {
		return ids(SQLFactory.createQuerySQL(c, table, column).setSiteid("D5").query(), column);
	}

	static String schemes(querytemplet q) throws Exception {
		return ids(db.runSqlQuery(new SQLFactory(q, "查询方案选择查询").getSQL()), "sys_listsortschemeid");
	}

	@Test
	public void limitedRows() throws Exception {
		assertEquals("[950001]", schemes(controller(new querytemplet(token("D5a")), 950001, "web")));
		// The same user under the sysmanage client sees both schemes, so the name limit is not
		// applied there.
		assertEquals("[950001, 950002]", schemes(controller(new querytemplet(token("D5b")), 950001, "sysmanage")));
		assertEquals("公开方案", JSONObject.parseObject(controller(new querytemplet(token("D5c")), 950001, "web").query()).getJSONArray("data").getJSONObject(0).getString("name"));
		Controller c = controller(new Controller(token("D5d")), 950001, "web");
		// :subhrids covers the user's own hrid 950001 and its subordinates 950002 and 950003,
		// while sys_department has no limit and all four departments return.
		assertEquals("[950001, 950002, 950003]", query(c, "sys_hr", "hrid"));
		assertEquals("[950011, 950012, 950013, 950014]", query(c, "sys_department", "departmentid"));
		// With setRoleDataLimit(false) all six D5 hr rows return.
		assertEquals(6, SQLFactory.createQuerySQL(c, "sys_hr", "hrid").setSiteid("D5").setRoleDataLimit(false).query().size());
		// 无权限设置的账号、空的权限语句：全部数据
		assertEquals("[950001, 950002, 950003, 950004, 950005, 950006]", query(controller(new Controller(token("D5e")), 950009, "web"), "sys_hr", "hrid"));
		assertEquals("[950001, 950002, 950003, 950004, 950005, 950006]", query(controller(new Controller(token("D5f")), 950008, "web"), "sys_hr", "hrid"));
	}

	@Test
	public void placeholders() throws Exception {
		// Expected ids follow the seed data. :subuserids yields users 950002 and 950003 plus the
		// session user 950008 (hr 950006). :subdepartmentids yields 950011 and its descendants,
		// which leaves out the hrs of 950014. Only the tradefield rows of enterprise 950022 match.
		String[][] cases = { { "sys_hr", "hrid", "hrid = :hrid", "[950001]" },
				{ "sys_hr", "hrid", "userid in :subuserids", "[950002, 950003, 950006]" },
				{ "sys_hr", "hrid", "hrid in :subhrids and departmentid <> :departmentid", "[950002, 950003]" },
				{ "sys_hr", "hrid", "departmentid in :subdepartmentids", "[950001, 950002, 950003, 950005]" },
				{ "sys_enterprise_hr", "sys_enterprise_hrid", "userid = :userid or sys_enterpriseid = :sys_enterpriseid", "[950031, 950032]" },
				{ "sys_enterprise_tradefield", "sys_enterprise_tradefieldid", "sys_enterpriseid in :subsys_enterpriseids", "[950041, 950043]" } };
		for (int i = 0; i < cases.length; i++) {
			String[] k = cases[i];
			// Rewrites role 950002's single limit row for this case; the statements hold no
			// quotes, so plain concatenation gives valid SQL.
			db.runSqlUpdate("update sys_role_datalimit set table_name='" + k[0] + "',sqlstr='" + k[2] + "' where sys_role_datalimitid=950003");
			Controller c = controller(new Controller(token("D5p" + i)), 950008, "web");
			// The statement serves as the assertion message, so a failure names its case; QuerySQL
			// and SQLProcess must return the same ids.
			assertEquals(k[2], k[3], query(c, k[0], k[1]));
			String sql = new SQLProcess(c, "D5." + k[0], "select " + k[1] + " from " + k[0] + " where siteid='D5'").getSQL();
			assertEquals(k[2], k[3], ids(db.runSqlQuery(sql), k[1]));
		}
		// 权限语句出错时不返回未加限制的语句
		db.runSqlUpdate("update sys_role_datalimit set table_name='sys_hr',sqlstr='nosuchcol = 1' where sys_role_datalimitid=950003");
		try {
			new SQLProcess(controller(new Controller(token("D5q")), 950008, "web"), "D5.bad", "select hrid from sys_hr t1 where siteid='D5'").getSQL();
			fail();
		} catch (YosException e) {
			assertTrue(e.getMessage().contains("nosuchcol"));
		}
	}
}
