/*
 * Runs InitServlet.init against the test database and checks the startup work: monitor messages
 * for loading, completion and heartbeat, a non-empty log file, the in-memory SQLite tables of
 * registered APIs and classes, schema setup of pay tables, and removal of stored rows tied to an
 * unregistered method path or API id. contextDestroyed is then called and the closing message
 * checked.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.data.Rows;
import common.data.db.DBConnect;
import common.data.db.SQLiteMemory;
import common.parameter.properties;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

/**
 * 项目启动：缓存表、数据库初始化、接口登记、无用API描述清理、监控消息
 */
public class InitServletTest {
	private final DBConnect db = new DBConnect();

	private static String monitorMessages() throws Exception {
		try (Scanner scanner = new Scanner(new URL("http://127.0.0.1:18001/messages").openStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole stream as one string.
			return scanner.useDelimiter("\\A").next();
		}
	}

	@Test
	public void start() throws Exception {
		db.runSqlUpdate("delete from sys_listsortscheme where sys_listsortschemeid in (900101,900102)");
		db.runSqlUpdate("delete from sys_listsortschememx where sys_listsortschememxid=900101");
		db.runSqlUpdate("delete from sys_apiapps where sys_apiappsid in (900101,900102)");
		db.runSqlUpdate("delete from sys_apidoc where sys_apidocid in (900101,900102)");
		// 900101 points to method path restcontroller.gone.method and API 900199; 900102 points to
		// a heartbeat path with API 0.
		db.runSqlUpdate("insert into sys_listsortscheme(sys_listsortschemeid,siteid,userid,methodpath,apiid,apiversion) values (900101,'J1',1,'restcontroller.gone.method',900199,1),(900102,'J1',1,'restcontroller.system.heartbeat.check',0,0)");
		db.runSqlUpdate("insert into sys_listsortschememx(sys_listsortschememxid,sys_listsortschemeid) values (900101,900101)");
		// Each table gets one row tied to API 900199 and one other row; the checks below expect
		// one row per table to survive.
		db.runSqlUpdate("insert into sys_apiapps(sys_apiappsid,apiid,apiversion,systemappid) values (900101,900199,1,1),(900102,10015401,1,1)");
		db.runSqlUpdate("insert into sys_apidoc(sys_apidocid,apiid) values (900101,900199),(900102,10000100)");

		InitServlet initServlet = new InitServlet();
		// init is called with a null config.
		initServlet.init(null);

		String messages = monitorMessages();
		assertTrue(messages.contains("正在加载...") && messages.contains("启动完成!") && messages.contains("heartbeat"));
		assertTrue(new File(properties.getLog4jProperties().getProperty("log4j.appender.FILE.File")).length() > 0);
		Rows apimethod = SQLiteMemory.runSqlQuery("select distinct classname,method,apiid from apimethod order by apiid");
		// distinct leaves exactly two class, method and API id rows; ordered by apiid, the first
		// is the heartbeat class.
		assertEquals(2, apimethod.size());
		assertEquals("system.heartbeat", apimethod.getRow(0).getString("classname"));
		assertEquals("10015401", apimethod.getRow(1).getString("apiid"));
		assertTrue(SQLiteMemory.runSqlQuery("select * from apiclass where classname='sysmanage.develop.querytemplet.querytemplet'").isNotEmpty());
		// All four SQLite tables must exist after startup.
		assertEquals(4, SQLiteMemory.runSqlQuery("select name from sqlite_master where type='table' and name in ('apimethod','apiclass','apirequestlog','apirequestsqllog')").size());
		// 数据库初始化：登记的表带主键及唯一索引，基础表补上登记的字段
		assertEquals(2, db.runSqlQuery("select distinct INDEX_NAME from INFORMATION_SCHEMA.STATISTICS where TABLE_SCHEMA=database() and TABLE_NAME='sys_payorder' and INDEX_NAME in ('PRIMARY','sys_payorderid_uindex')").size());
		assertEquals(1, db.runSqlQuery("select * from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA=database() and TABLE_NAME='sys_site_parameter' and COLUMN_NAME='sys_payswitch'").size());
		// 无用API描述清理
		assertEquals("900102", db.runSqlQuery("select sys_listsortschemeid from sys_listsortscheme where sys_listsortschemeid in (900101,900102)").toArrayList("sys_listsortschemeid").get(0));
		assertTrue(db.runSqlQuery("select * from sys_listsortschememx where sys_listsortschememxid=900101").isEmpty());
		assertEquals(1, db.runSqlQuery("select * from sys_apiapps where sys_apiappsid in (900101,900102)").size());
		assertEquals(1, db.runSqlQuery("select * from sys_apidoc where sys_apidocid in (900101,900102)").size());

		// contextDestroyed is called with a null event.
		initServlet.contextDestroyed(null);
		assertTrue(monitorMessages().contains("正在关闭！"));
	}
}
