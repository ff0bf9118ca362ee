/*
 * Runs MysqlExport.export into temporary folders for three cases: one table, a table holding a
 * value the export cannot read, and a backup path that cannot be created. setUp turns
 * system_db_backupswitch on, and tearDown restores it along with the path.
 */
package utility.mysql;

import static org.junit.Assert.*;

import beans.parameter.Parameter;
import common.data.db.DBConnect;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MysqlExportTest {
	static final DBConnect db = new DBConnect();
	String backupSwitch, path;

	static void set(String key, String value) throws Exception {
		db.runSqlUpdate("update sys_parameter set value='" + value + "' where parameter='" + key + "'");
	}

	@Before
	public void setUp() throws Exception {
		backupSwitch = Parameter.get("system_db_backupswitch");
		path = Parameter.get("system_db_backuppath");
		set("system_db_backupswitch", "true");
	}

	@After
	public void tearDown() throws Exception {
		set("system_db_backupswitch", backupSwitch);
		set("system_db_backuppath", path);
	}

	@Test
	public void exportOfOneTableDumpsOnlyThatTable() throws Exception {
		db.runSqlUpdate("delete from sys_attachment where sys_attachmentid=930301");
		// The SQL literal 's3''x' stores s3'x, which the dump is expected to write as 's3\'x'.
		db.runSqlUpdate("insert into sys_attachment values (930301,'s3''x',1)");
		File dir = Files.createTempDirectory("s3export").toFile();
		set("system_db_backuppath", dir.getPath());
		assertTrue(new MysqlExport("sys_attachment").export());
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("\\d{14}_yos\\.sys_attachment\\.zip"));
		String dump;
		try (ZipFile zip = new ZipFile(files[0])) {
			dump = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
		}
		// The archive and folder are removed before any assertion, so a failing check leaves
		// nothing behind.
		files[0].delete();
		dir.delete();
		// Splitting on CREATE TABLE yields 2 pieces only when the phrase occurs exactly once, so
		// no other table may be in the dump.
		assertEquals(2, dump.split("CREATE TABLE").length);
		assertTrue(dump.contains("CREATE TABLE `sys_attachment`"));
		assertTrue(dump.contains("INSERT INTO `sys_attachment` VALUES(930301, 's3\\'x', 1)"));
	}

	@Test
	public void tableThatCannotBeReadGivesFalse() throws Exception {
		db.runSqlUpdate("create table if not exists s3_zero (d datetime)");
		db.runSqlUpdate("insert into s3_zero values ('0000-00-00 00:00:00')");
		File dir = Files.createTempDirectory("s3export").toFile();
		set("system_db_backuppath", dir.getPath());
		try {
			assertFalse(new MysqlExport("s3_zero").export());
		} finally {
			// Cleanup runs in finally, whatever export returns or throws.
			db.runSqlUpdate("drop table s3_zero");
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}

	@Test
	public void folderThatCannotBeCreatedGivesFalse() throws Exception {
		File file = File.createTempFile("s3export", ".txt");
		set("system_db_backuppath", file.getPath() + "/sub");
		assertFalse(new MysqlExport().export());
		assertTrue(file.delete());
	}
}
