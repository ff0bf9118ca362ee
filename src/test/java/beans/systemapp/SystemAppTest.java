/*
 * Checks that app name and code lookups by id return the stored values, an empty string for an
 * unknown id, and the values of an app inserted after the first lookup.
 */
package beans.systemapp;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.data.db.DBConnect;

import org.junit.Test;

/**
 * 应用名称
 */
public class SystemAppTest {

	@Test
	public void names() throws Exception {
		DBConnect db = new DBConnect();
		// Clears the test id range, so 950059 stays absent.
		db.runSqlUpdate("delete from sys_systemapp where systemappid between 950051 and 950059");
		db.runSqlUpdate("insert into sys_systemapp(systemappid,systemapp,systemappname) values (950051,'d5crm','客户管理')");
		Controller c = new Controller(new JSONObject());
		assertEquals("客户管理", SystemApp.getSystemAppName(c, 950051));
		assertEquals("d5crm", SystemApp.getSystemApp(950051));
		// An unknown id gives an empty string, not null.
		assertEquals("", SystemApp.getSystemAppName(950059));
		// 首次读取之后新增的应用
		db.runSqlUpdate("insert into sys_systemapp(systemappid,systemapp,systemappname) values (950052,'d5erp','进销存')");
		// The app added after earlier lookups is still found.
		assertEquals("进销存", SystemApp.getSystemAppName(950052));
		assertEquals("d5erp", SystemApp.getSystemApp(950052));
	}
}
