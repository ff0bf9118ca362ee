package common.data.db.initialization;

import static org.junit.Assert.assertEquals;

import common.data.Rows;
import common.data.db.DBConnect;

import org.junit.Test;

/**
 * 数据库初始化：按 objectregister 的登记补齐字段、恢复注释（J2）
 */
public class DBInitializationTest {
	private final DBConnect db = new DBConnect();

	private Rows column(String table_name, String column_name) throws Exception {
		return db.runSqlQuery("select column_comment,column_type from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA=database() and TABLE_NAME='" + table_name + "' and COLUMN_NAME='" + column_name + "'");
	}

	@Test
	public void appliesExactlyTheChange() throws Exception {
		DBInitialization.main(new String[0]);
		db.runSqlUpdate("alter table sys_view drop column view_comment");
		db.runSqlUpdate("delete from sys_objectcols where table_name='sys_view' and column_name='view_comment'");
		db.runSqlUpdate("alter table sys_view modify view_name varchar(30) null comment '旧注释'");
		db.runSqlUpdate("update sys_objectcols set column_comment='旧注释' where table_name='sys_view' and column_name='view_name'");
		db.runSqlUpdate("update sys_object set table_comment='旧表注释',changedate=null where table_name='sys_view'");
		db.runSqlUpdate("update sys_object set changedate=null where table_name='sys_role'");

		DBInitialization.main(new String[0]);

		assertEquals("视图描述", column("sys_view", "view_comment").getRow(0).getString("column_comment"));
		assertEquals("varchar(200)", column("sys_view", "view_comment").getRow(0).getString("column_type"));
		assertEquals("视图名称", column("sys_view", "view_name").getRow(0).getString("column_comment"));
		assertEquals(1, db.runSqlQuery("select * from sys_objectcols where table_name='sys_view' and column_name='view_comment' and column_comment='视图描述'").size());
		assertEquals("视图名称", db.runSqlQuery("select column_comment from sys_objectcols where table_name='sys_view' and column_name='view_name'").getRow(0).getString("column_comment"));
		assertEquals("视图表", db.runSqlQuery("select table_comment from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA=database() and TABLE_NAME='sys_view'").getRow(0).getString("table_comment"));
		assertEquals("视图表", db.runSqlQuery("select table_comment from sys_object where table_name='sys_view'").getRow(0).getString("table_comment"));
		// 未改动的表不被触及
		assertEquals("", db.runSqlQuery("select changedate from sys_object where table_name='sys_role'").getRow(0).getString("changedate"));
		assertEquals(1, db.runSqlQuery("select * from INFORMATION_SCHEMA.STATISTICS where TABLE_SCHEMA=database() and TABLE_NAME='sys_view' and INDEX_NAME='sys_viewid_uindex'").size());
	}
}
