/*
 * Calls Index.index directly, with proxy request and session objects, after running InitServlet
 * initialisation. Setup creates user 900001 with five J2 usersite rows, each with its own token
 * and session, so tests that change server-side state do not share a login. Three list-sort
 * schemes are also seeded, one owned by another user. The tests cover tokenless calls, token
 * checks, session-id checks, the per-interface interval, Excel export, request and SQL logging,
 * and error logging.
 */
package common.restful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.InitServlet;
import common.api.YOSAPI;
import common.data.Rows;
import common.data.db.DBConnect;
import common.data.db.SQLiteMemory;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 接口请求入口：经 Index 到 YOSAPI 再到接口类
 */
public class IndexTest {
	private static final DBConnect db = new DBConnect();

	@BeforeClass
	public static void start() throws Exception {
		// Passes null as the servlet config.
		new InitServlet().init(null);
		db.runSqlUpdate("delete from sys_users where userid between 900000 and 900009");
		db.runSqlUpdate("delete from sys_usersite where usersiteid between 900000 and 900009");
		db.runSqlUpdate("delete from sys_listsortscheme where siteid='J2'");
		db.runSqlUpdate("insert into sys_users(userid,name) values (900001,'测试员')");
		// For i from 1 to 5, usersiteid 90000i gets token J2token{i} and session J2session{i}.
		for (int i = 1; i <= 5; i++) {
			db.runSqlUpdate("insert into sys_usersite(usersiteid,userid,siteid,usertype,accesstoken,sessionid,systemclient) values (90000" + i + ",900001,'J2',1,'J2token" + i + "','J2session" + i + "','web')");
		}
		// Two schemes belong to user 900001 and one to 900002, so 900001's query should return
		// exactly two.
		db.runSqlUpdate("insert into sys_listsortscheme(sys_listsortschemeid,siteid,userid,name,methodpath,apiid,apiversion) values (900001,'J2',900001,'方案一','m',10015401,1),(900002,'J2',900001,'方案二','m',10015401,1),(900003,'J2',900002,'他人方案','m',10015401,1)");
	}

	/** 以指定会话发出请求 */
	static JSONObject post(String sessionid, String body) {
		// The session proxy answers only getId, with the given id. Every other method returns
		// null.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(IndexTest.class.getClassLoader(), new Class[] { HttpSession.class },
				(p, m, a) -> m.getName().equals("getId") ? sessionid : null);
		// The request proxy answers getSession (any overload) with that session and getRemoteAddr
		// with 127.0.0.1. Everything else returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(IndexTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getSession") ? session : m.getName().equals("getRemoteAddr") ? "127.0.0.1" : null);
		return JSONObject.parseObject(new Index().index(request, body));
	}

	static void setParameter(String parameter, String value) throws Exception {
		// The value goes into the SQL unescaped. Callers pass only plain literals.
		db.runSqlUpdate("update sys_parameter set value='" + value + "' where parameter='" + parameter + "'");
	}

	@Test
	public void callWithoutToken() {
		assertEquals(1, post("J2s", "{\"id\":10000100,\"version\":1,\"content\":{}}").getIntValue("code"));
		// Besides an id, an interface can be called by class name and method.
		JSONObject byName = post("J2s", "{\"classname\":\"restcontroller.system.heartbeat\",\"method\":\"check\"}");
		assertEquals("成功", byName.getString("msg"));
		JSONObject unknown = post("J2s", "{\"id\":900999,\"content\":{}}");
		assertEquals(0, unknown.getIntValue("code"));
		assertEquals("找不到ID为900999的接口", unknown.getString("msg"));
		// The same requestkey is accepted once. The repeat gets code 0.
		assertEquals(1, post("J2s", "{\"id\":10000100,\"requestkey\":\"J2key\"}").getIntValue("code"));
		assertEquals(0, post("J2s", "{\"id\":10000100,\"requestkey\":\"J2key\"}").getIntValue("code"));
		// isdebug is refused unless the system runs in debug mode.
		assertEquals("系统非调试模式下，不可执行此操作！", post("J2s", "{\"id\":10000100,\"isdebug\":true}").getString("msg"));
	}

	@Test
	public void callWithToken() throws Exception {
		JSONObject result = post("J2session1", "{\"id\":10015401,\"accesstoken\":\"J2token1\",\"content\":{\"pageSize\":50}}");
		assertEquals(1, result.getIntValue("code"));
		JSONArray data = result.getJSONArray("data");
		// Only user 900001's two schemes come back. The scheme of user 900002 is excluded.
		assertEquals(2, data.size());
		assertEquals("方案一", data.getJSONObject(0).getString("name"));
		assertEquals(1, result.getIntValue("pageNumber"));
		assertEquals(50, result.getIntValue("pageSize"));
		assertEquals(2, result.getIntValue("total"));
		// pageTotal is ceil(2 / 50) = 1.
		assertEquals(1, result.getIntValue("pageTotal"));
		assertTrue(result.containsKey("sort"));

		// Without a token the call gets code -1. An unknown token gets the expired-login message.
		assertEquals(-1, post("J2s", "{\"id\":10015401,\"content\":{}}").getIntValue("code"));
		assertEquals("登陆状态已过期，请重新登陆！", post("J2s", "{\"id\":10015401,\"accesstoken\":\"J2nosuch\"}").getString("msg"));
	}

	@Test
	public void sessionCheck() throws Exception {
		setParameter("system_sessionidcheck", "true");
		try {
			assertEquals(1, post("J2session2", "{\"id\":10015401,\"accesstoken\":\"J2token2\"}").getIntValue("code"));
			// With the session-id check on, J2token2 from a session other than J2session2 is
			// rejected as an invalid token.
			JSONObject other = post("J2other", "{\"id\":10015401,\"accesstoken\":\"J2token2\"}");
			assertEquals(-1, other.getIntValue("code"));
			assertEquals("身份令牌无效，请重新登陆！", other.getString("msg"));
			assertEquals("登陆状态已过期，请重新登陆！", post("J2other", "{\"id\":10015401,\"accesstoken\":\"J2token3\"}").getString("msg"));
		} finally {
			setParameter("system_sessionidcheck", "false");
		}
	}

	@Test
	public void intervalTime() throws Exception {
		db.runSqlUpdate("delete from sys_api where sys_apiid=900001");
		db.runSqlUpdate("insert into sys_api(sys_apiid,apiid,apiversion,intervaltime) values (900001,10015401,1,60000)");
		try {
			// Clearing isinit makes initialize() load sys_api again and pick up the 60000 ms
			// interval.
			YOSAPI.isinit = false;
			YOSAPI.initialize();
			assertEquals(1, post("J2session4", "{\"id\":10015401,\"accesstoken\":\"J2token4\"}").getIntValue("code"));
			// A second call within the interval is refused.
			assertEquals("操作太过频繁，请稍后再试！", post("J2session4", "{\"id\":10015401,\"accesstoken\":\"J2token4\"}").getString("msg"));
		} finally {
			db.runSqlUpdate("delete from sys_api where sys_apiid=900001");
			// The interval is reset in memory. Deleting the row alone does not change the value
			// already loaded.
			YOSAPI.setApiIntervaltime(10015401, 1, 0);
		}
	}

	@Test
	public void export() throws Exception {
		// A plain field name uses the name as its column title. An object with field and title
		// uses the given title.
		JSONObject result = post("J2session1", "{\"id\":10015401,\"accesstoken\":\"J2token1\",\"content\":{\"isExport\":true,\"exportFields\":[\"name\",{\"field\":\"sys_listsortschemeid\",\"title\":\"编号\"}]}}");
		assertEquals(1, result.getIntValue("code"));
		String url = result.getJSONArray("data").getJSONObject(0).getString("url");
		assertTrue(url.endsWith(".xlsx"));
		try (InputStream inputStream = new URL(url).openStream(); XSSFWorkbook workbook = new XSSFWorkbook(inputStream)) {
			Sheet sheet = workbook.getSheet("Sheet1");
			// Rows are 0-based, so the last index 2 means a header row plus two data rows.
			assertEquals(2, sheet.getLastRowNum());
			assertEquals(2, sheet.getRow(0).getLastCellNum());
			assertEquals("name", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("编号", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals("方案二", sheet.getRow(2).getCell(0).getStringCellValue());
			assertEquals(900002, (long) sheet.getRow(2).getCell(1).getNumericCellValue());
		}
	}

	@Test
	public void requestLogs() throws Exception {
		db.runSqlUpdate("delete from sys_apiapps where systemappid=900001");
		db.runSqlUpdate("delete from sys_userrequestlog where usersiteid=900005");
		setParameter("system_api_requestlog", "true");
		setParameter("system_db_sqllog", "true");
		try {
			assertEquals(1, post("J2session5", "{\"id\":10015401,\"accesstoken\":\"J2token5\",\"systemappid\":900001,\"requestkey\":\"J2log\"}").getIntValue("code"));
			// Log entries are found by a requestlogid that starts with the requestkey J2log.
			assertTrue(SQLiteMemory.runSqlQuery("select * from apirequestlog where requestlogid like 'J2log%' and method='query'").isNotEmpty());
			Rows sqllog = SQLiteMemory.runSqlQuery("select t2.sql from apirequestlog t1 inner join apirequestsqllog t2 on t1.requestlogid=t2.requestlogid where t1.requestlogid like 'J2log%'");
			assertTrue(sqllog.toArrayList("sql").stream().anyMatch(sql -> sql.contains("from sys_listsortscheme")));
			assertEquals(1, db.runSqlQuery("select * from sys_apiapps where systemappid=900001 and apiid=10015401").size());
			Rows userlog = new Rows();
			// The user log is written asynchronously, so it is polled for up to 5 s.
			for (int i = 0; i < 50 && userlog.isEmpty(); i++) {
				Thread.sleep(100);
				userlog = db.runSqlQuery("select * from sys_userrequestlog where usersiteid=900005 and `date`=current_date");
			}
			assertEquals(900001, userlog.getRow(0).getLong("userid"));
		} finally {
			setParameter("system_api_requestlog", "false");
			setParameter("system_db_sqllog", "false");
		}
	}

	@Test
	public void errorLog() throws Exception {
		db.runSqlUpdate("delete from sys_requesterrlog where siteid='J2'");
		// Renaming the table makes the interface's query fail. finally renames it back so later
		// tests still find it.
		db.runSqlUpdate("rename table sys_listsortscheme to sys_listsortscheme_j2");
		try {
			JSONObject result = post("J2session1", "{\"id\":10015401,\"accesstoken\":\"J2token1\"}");
			assertEquals(0, result.getIntValue("code"));
			assertTrue(result.getString("msg").contains("sys_listsortscheme"));
		} finally {
			db.runSqlUpdate("rename table sys_listsortscheme_j2 to sys_listsortscheme");
		}
		// The failure is logged with the calling user and method.
		Rows errlog = db.runSqlQuery("select * from sys_requesterrlog where siteid='J2'");
		assertEquals(900001, errlog.getRow(0).getLong("userid"));
		assertEquals("query", errlog.getRow(0).getString("method"));
		// The "\A" delimiter reads the whole response as one token, which must contain the
		// request-error notice.
		try (Scanner scanner = new Scanner(new URL("http://127.0.0.1:18001/messages").openStream(), "UTF-8")) {
			assertTrue(scanner.useDelimiter("\\A").next().contains("接口请求或执行异常"));
		}
	}
}
