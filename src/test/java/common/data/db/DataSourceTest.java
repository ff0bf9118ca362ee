/*
 * Registers database yos_second in sys_datasource under the key D5second. It then checks that a
 * DBConnect opened with that key works in that database alone, and that an unregistered key fails.
 */
package common.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import common.YosException;

import org.junit.Test;

/**
 * 第二数据源：sys_datasource 中登记的同服务器数据库
 */
public class DataSourceTest {

	@Test
	public void secondDatabase() throws Exception {
		// Runs the mysql client as root to create the database and grant the yos account access,
		// so the test needs that client on the path.
		Process mysql = new ProcessBuilder("mysql", "-uroot", "-e", "create database if not exists yos_second; grant all on yos_second.* to 'yos'@'127.0.0.1'; grant all on yos_second.* to 'yos'@'localhost'").inheritIO().start();
		assertEquals(0, mysql.waitFor());
		DBConnect db = new DBConnect();
		db.runSqlUpdate("delete from sys_datasource where sys_datasourceid=950001 or datakey='D5second'");
		db.runSqlUpdate("insert into sys_datasource(sys_datasourceid,datakey,dbname) values (950001,'D5second','yos_second')");
		DBConnect second = new DBConnect("D5second");
		second.runSqlUpdate("create table if not exists d5_second (id bigint primary key, name varchar(50))");
		second.runSqlUpdate("delete from d5_second");
		assertEquals(1, second.runSqlUpdate("insert into d5_second values (950001,'第二库')"));
		assertEquals("yos_second 第二库", second.runSqlQuery(0, "select concat(database(),' ',name) v from d5_second").getString("v"));
		// d5_second must not appear in the database of the default connection.
		assertTrue(db.runSqlQuery("select 1 from information_schema.tables where table_schema=database() and table_name='d5_second'").isEmpty());
		try {
			new DBConnect("D5none").runSqlQuery("select 1");
			fail();
		} catch (YosException e) {
			// The error names the unknown key.
			assertEquals("D5none连接失败", e.getMessage());
		}
	}
}
