/*
 * Checks how SQLFactory fills $name$ parameters and finds controller SQL templates, and how
 * InsertSQL generates table ids and insert statements.
 */
package common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import common.YosException;
import common.data.db.DBConnect;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import restcontroller.sysmanage.develop.querytemplet.querytemplet;

/**
 * SQL模板参数及表ID生成
 */
public class SQLFactoryTest {
	private final DBConnect db = new DBConnect();

	@Test
	public void parameters() throws Exception {
		SQLFactory sqlFactory = new SQLFactory("sql:select $a$ as a,$b$ as b,$c$ as c from sys_parameter where parameter in $in$ and parameter not in $none$ and '$unset$'<>''");
		sqlFactory.addParameter("a", 5L);
		sqlFactory.addParameter("b", "it's \\");
		sqlFactory.addParameter("c", null);
		sqlFactory.addParameter_in("in", new String[] { "system_runmode_debug", "q'" });
		sqlFactory.addParameter_in("none", new ArrayList<Long>());
		// Numbers are inlined bare and strings are quoted with quotes and backslashes doubled.
		// null becomes NULL, a list becomes quoted values in parentheses, an empty list becomes
		// (null), and an unset parameter stays as written.
		assertEquals("select 5 as a,'it''s \\\\' as b,NULL as c from sys_parameter where parameter in ('system_runmode_debug','q''') and parameter not in (null) and '$unset$'<>''", sqlFactory.getSQL());
		// not in (null) is never true in SQL, so the condition is relaxed to return a row for
		// reading back the escaped string.
		Row row = db.runSqlQuery(0, sqlFactory.getSQL().replace("not in (null)", "is not null"));
		assertEquals("it's \\", row.getString("b"));
		// The NULL column reads back as an empty string.
		assertEquals("", row.getString("c"));
	}

	@Test
	public void controllerTemplate() throws Exception {
		querytemplet controller = new querytemplet(new JSONObject());
		controller.siteid = "J2R";
		controller.userid = 42;
		controller.systemclient = "sysmanage";
		String sql = new SQLFactory(controller, "查询方案选择查询").getSQL();
		assertTrue(sql.contains("siteid = 'J2R'") && sql.contains("userid = 42"));
		try {
			new SQLFactory(controller, "不存在的模板");
			fail();
		} catch (YosException e) {
			// Templates resolve to SQL/<name>.sql under the package path of the controller class.
			assertEquals("找不到SQL模板：restcontroller/sysmanage/develop/querytemplet/SQL/不存在的模板.sql", e.getMessage());
		}
	}

	@Test
	public void tableIds() throws Exception {
		db.runSqlUpdate("delete from sys_apidoc where sys_apidocid>=900300");
		db.runSqlUpdate("insert into sys_apidoc(sys_apidocid,apiid) values (900300,10000100)");
		InsertSQL insertSQL = SQLFactory.createInsertSQL(db, "sys_apidoc");
		long id = insertSQL.createTableID("sys_apidoc");
		// The next id is one past the highest existing id 900300, and a batch of three continues
		// from there without reusing 900301.
		assertEquals(900301, id);
		long[] ids = insertSQL.createTableID("sys_apidoc", 3);
		assertEquals(Arrays.toString(new long[] { id + 1, id + 2, id + 3 }), Arrays.toString(ids));
		// Characters 12 to 30 follow "insert into ", so the statement names the table.
		assertEquals("sys_userrequestlog", SQLFactory.createInsertSQL(db, "sys_userrequestlog").setValue("userid", 1).getSQL().substring(12, 30));
		assertTrue(SQLFactory.createInsertSQL(db, "sys_userrequestlog").setValue("userid", 1).getSQL().contains("userrequestlogid"));
	}
}
