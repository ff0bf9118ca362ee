/*
 * Checks that Basic.createPassWord avoids six-digit passwords already in
 * parameter.phonenumber_password, and that remindchangepassword compares a password with the
 * password_default of the sites it is given.
 */
package common.restful;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.data.db.DBConnect;
import common.parameter.parameter;

import org.junit.Test;

/**
 * 随机密码与默认密码提醒
 */
public class BasicTest {

	@Test
	public void createPassWordAvoidsPasswordsInUse() {
		// 以0、1开头的六位数均已占用
		for (int i = 0; i < 200000; i++) {
			// Takes every code from 000000 to 199999, so only codes starting with 2 to 9 remain
			// free.
			parameter.phonenumber_password.put("D5phone" + i, String.format("%06d", i));
		}
		try {
			for (int i = 0; i < 100; i++) {
				String password = new Basic().createPassWord();
				assertTrue(password, password.matches("[2-9][0-9]{5}"));
			}
		} finally {
			// Removes only the keys this test added.
			parameter.phonenumber_password.keySet().removeIf(k -> k.startsWith("D5phone"));
		}
	}

	@Test
	public void remindchangepassword() throws Exception {
		DBConnect db = new DBConnect();
		db.runSqlUpdate("delete from sys_site_parameter where siteid in ('D5','D5B','D5Q')");
		// Site D5B's default is 950002, D5's is 950003, and D5Q's contains a single quote, written
		// doubled in SQL.
		db.runSqlUpdate("insert into sys_site_parameter(sys_site_parameterid,siteid,password_default) values (950002,'D5B','950002'),(950003,'D5','950003'),(950004,'D5Q','95''04')");
		Basic basic = new Basic();
		// 950002 matches D5B's default, so this is true. With only D5 listed there is no match.
		// 950003 is D5's default, not D5B's.
		assertTrue(basic.remindchangepassword("950002", new String[] { "D5", "D5B" }));
		assertFalse(basic.remindchangepassword("950002", new String[] { "D5" }));
		assertFalse(basic.remindchangepassword("950003", new String[] { "D5B" }));
		// 含引号的密码按值比较
		assertTrue(basic.remindchangepassword("95'04", new String[] { "D5Q" }));
	}
}
