/*
 * Creates one operation log row for site D5 with DataContrlLog.createLog and reads it back to
 * check the returned builder's id, the owner table and id, action, remarks, acting user id and
 * name, and that the action time lies within the last minute.
 */
package beans.datacontrllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.data.InsertSQL;
import common.data.Row;
import common.data.db.DBConnect;

import org.junit.Test;

/**
 * 操作日志
 */
public class DataContrlLogTest {

	@Test
	public void createLog() throws Exception {
		DBConnect db = new DBConnect();
		// Clears D5 so the single-row read below finds only this log.
		db.runSqlUpdate("delete from sys_contrllog where siteid='D5'");
		Controller c = new Controller(new JSONObject());
		c.siteid = "D5";
		c.userid = 950001;
		c.username = "测试甲";
		InsertSQL insertSQL = DataContrlLog.createLog(c, "sys_hr", 950001, "审核", "审核通过");
		// insert() is expected to write exactly one row.
		assertEquals(1, insertSQL.insert());
		// age is the number of seconds between the stored action time and the database's now().
		Row row = db.runSqlQuery(0, "select *,timestampdiff(second,actiondate,now()) age from sys_contrllog where siteid='D5'");
		assertEquals(insertSQL.getUniqueid(), row.getLong("sys_contrllogid"));
		assertEquals("sys_hr|950001|审核|审核通过|950001|测试甲", row.getString("ownertable") + "|" + row.getLong("ownerid") + "|" + row.getString("action") + "|"
				+ row.getString("remarks") + "|" + row.getLong("actionuserid") + "|" + row.getString("actionby"));
		// Allows up to a minute of delay; a negative age would mean a time in the future.
		assertTrue(row.getLong("age") >= 0 && row.getLong("age") < 60);
	}
}
