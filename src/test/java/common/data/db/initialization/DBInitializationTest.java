/*
 * Runs DBInitialization against the live schema. It checks through INFORMATION_SCHEMA and the
 * sys_object and sys_objectcols registrations that registered columns, comments and keys are
 * restored. appliesExactlyTheChange brings the schema up to date, breaks sys_view and runs again.
 * urlWithParameters points the connection URL at a fresh database, and primaryKeyOfThisSchema
 * checks the key lookup stays in the current schema.
 */
package common.data.db.initialization;

import static org.junit.Assert.assertEquals;

import common.data.Rows;
import common.data.db.DBConnect;
import common.parameter.properties;

import java.util.Properties;

import org.junit.Test;

/**
 * 数据库初始化：按 objectregister 的登记补齐字段、恢复注释
 */
public class DBInitializationTest {
	private final DBConnect db = new DBConnect();

	/**
	 * Reads one column's comment and type from INFORMATION_SCHEMA for the current database; names
	 * are concatenated, so only literal names are passed.
	 */
	private Rows column(String table_name, String column_name) throws Exception {
		return db.runSqlQuery("select column_comment,column_type from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA=database() and TABLE_NAME='" + table_name + "' and COLUMN_NAME='" + column_name + "'");
	}

	@Test
	public void appliesExactlyTheChange() throws Exception {
		// A first run syncs the schema, so the changes below are the only differences.
		DBInitialization.main(new String[0]);
		db.runSqlUpdate("alter table sys_view drop column view_comment");
		db.runSqlUpdate("delete from sys_objectcols where table_name='sys_view' and column_name='view_comment'");
		db.runSqlUpdate("alter table sys_view modify view_name varchar(30) null comment '旧注释'");
		db.runSqlUpdate("update sys_objectcols set column_comment='旧注释' where table_name='sys_view' and column_name='view_name'");
		db.runSqlUpdate("update sys_object set table_comment='旧表注释',changedate=null where table_name='sys_view'");
		// sys_role gets a cleared changedate but no other change, so the rerun is expected to
		// leave it empty.
		db.runSqlUpdate("update sys_object set changedate=null where table_name='sys_role'");

		DBInitialization.main(new String[0]);

		// The dropped column comes back with its registered type and comment, and the registration
		// rows are rewritten from the register.
		assertEquals("视图描述", column("sys_view", "view_comment").getRow(0).getString("column_comment"));
		assertEquals("varchar(200)", column("sys_view", "view_comment").getRow(0).getString("column_type"));
		assertEquals("视图名称", column("sys_view", "view_name").getRow(0).getString("column_comment"));
		assertEquals(1, db.runSqlQuery("select * from sys_objectcols where table_name='sys_view' and column_name='view_comment' and column_comment='视图描述'").size());
		assertEquals("视图名称", db.runSqlQuery("select column_comment from sys_objectcols where table_name='sys_view' and column_name='view_name'").getRow(0).getString("column_comment"));
		assertEquals("视图表", db.runSqlQuery("select table_comment from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA=database() and TABLE_NAME='sys_view'").getRow(0).getString("table_comment"));
		assertEquals("视图表", db.runSqlQuery("select table_comment from sys_object where table_name='sys_view'").getRow(0).getString("table_comment"));
		// 未改动的表不被触及
		assertEquals("", db.runSqlQuery("select changedate from sys_object where table_name='sys_role'").getRow(0).getString("changedate"));
		// The unique index on sys_viewid is present exactly once after the rerun.
		assertEquals(1, db.runSqlQuery("select * from INFORMATION_SCHEMA.STATISTICS where TABLE_SCHEMA=database() and TABLE_NAME='sys_view' and INDEX_NAME='sys_viewid_uindex'").size());
	}

	/**
	 * Runs a statement through the mysql client as root; exit code 0 means it succeeded.
	 */
	private static void root(String sql) throws Exception {
		assertEquals(0, new ProcessBuilder("mysql", "-uroot", "-e", sql).inheritIO().start().waitFor());
	}

	@Test
	public void urlWithParameters() throws Exception {
		root("drop database if exists yos_init; grant all on yos_init.* to 'yos'@'127.0.0.1'; grant all on yos_init.* to 'yos'@'localhost'");
		db.runSqlQuery("select 1"); // 连接池留一条 yos 的连接给 ObjectInit
		Properties p = properties.getYosProperties();
		String url = p.getProperty("system.db.url");
		// Keeps the URL up to its last slash and swaps in yos_init followed by a query parameter,
		// and the schema yos_init must then exist.
		p.setProperty("system.db.url", url.substring(0, url.lastIndexOf("/") + 1) + "yos_init?characterEncoding=utf8");
		try {
			DBInitialization.SchemaInit();
		} finally {
			// The Properties object is shared, so the original URL is put back even if SchemaInit
			// throws.
			p.setProperty("system.db.url", url);
		}
		assertEquals(1, db.runSqlQuery("select * from INFORMATION_SCHEMA.SCHEMATA where SCHEMA_NAME='yos_init'").size());
		root("drop database yos_init");
	}

	@Test
	public void primaryKeyOfThisSchema() throws Exception {
		// yos_second holds a sys_view that still has its primary key, so a lookup not limited to
		// this schema would find a key there.
		root("create database if not exists yos_second; grant all on yos_second.* to 'yos'@'127.0.0.1'; create table if not exists yos_second.sys_view (sys_viewid bigint primary key)");
		db.runSqlUpdate("alter table sys_view drop primary key");
		db.runSqlUpdate("update sys_object set table_comment='旧表注释' where table_name='sys_view'");
		DBInitialization.main(new String[0]);
		// The rerun restores the primary key in the current schema.
		assertEquals(1, db.runSqlQuery("select * from INFORMATION_SCHEMA.KEY_COLUMN_USAGE where TABLE_SCHEMA=database() and TABLE_NAME='sys_view' and CONSTRAINT_NAME='PRIMARY'").size());
	}
}
