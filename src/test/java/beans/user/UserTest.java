/*
 * Checks User.getSubHrIds and getSubUserIds, which follow sys_hr.superiorhrid downwards over
 * several levels on site D5; the cases cover a deep tree, people without subordinates and a cycle
 * in the superior chain.
 */
package beans.user;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.data.db.DBConnect;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/**
 * 人员下级：sys_hr.superiorhrid 多级
 */
public class UserTest {
	private static final DBConnect db = new DBConnect();

	@Before
	public void setUp() throws Exception {
		db.runSqlUpdate("delete from sys_hr where siteid in ('D5','D5B')");
		// Under 950001: 950002 and 950005 directly, then 950003, 950007 and 950008 down one chain;
		// 950004 has no subordinates; 950006 points to 950001 but is on D5B.
		db.runSqlUpdate("insert into sys_hr(hrid,userid,siteid,name,superiorhrid) values (950001,951001,'D5','甲',0),(950002,951002,'D5','乙',950001),(950003,951003,'D5','丙',950002),(950005,951005,'D5','己',950001),(950004,951004,'D5','丁',0),(950006,951006,'D5B','戊',950001),(950007,951007,'D5','庚',950003),(950008,951008,'D5','辛',950007)");
	}

	static Controller controller(long hrid) throws Exception {
		Controller c = new Controller(new JSONObject());
		c.siteid = "D5";
		c.hrid = hrid;
		return c;
	}

	/**
	 * Sorts in place and returns the same list, so results can be compared as text whatever order
	 * they came in.
	 */
	static ArrayList<Long> sorted(ArrayList<Long> list) {
		Collections.sort(list);
		return list;
	}

	@Test
	public void subordinates() throws Exception {
		Controller c = controller(950001);
		// 950006 is absent because it belongs to another site.
		assertEquals("[950002, 950003, 950005, 950007, 950008]", sorted(User.getSubHrIds(c)).toString());
		// The same set, mapped to user ids.
		assertEquals("[951002, 951003, 951005, 951007, 951008]", sorted(User.getSubUserIds(c)).toString());
	}

	@Test
	public void noSubordinates() throws Exception {
		assertEquals(0, User.getSubHrIds(controller(950004)).size());
		// 非人员账号（hrid=0）没有下级
		assertEquals(0, User.getSubHrIds(controller(0)).size());
		assertEquals(0, User.getSubUserIds(controller(0)).size());
	}

	@Test
	public void circularSuperiorsEnd() throws Exception {
		// Pointing 950003 at 950008 closes a cycle; the result leaves out the start person and the
		// call still ends.
		db.runSqlUpdate("update sys_hr set superiorhrid=950008 where hrid=950003");
		// 950003 -> 950007 -> 950008 -> 950003 成环
		assertEquals("[950007, 950008]", sorted(User.getSubHrIds(controller(950003))).toString());
	}
}
