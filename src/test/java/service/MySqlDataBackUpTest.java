/*
 * Exercises MySqlDataBackUp.serviceRun against the live database and the mysql command-line
 * client. setUp points system_db_backuppath at a new temporary folder and builds a table whose
 * values need escaping, plus a view and a trigger on it. The backup test expects exactly one
 * archive, unzips its single dump, loads it into the scratch database yos_restore and requires the
 * same query output there as in yos. tearDown restores both parameters, drops the test objects and
 * yos_restore, and empties and removes the folder.
 */
package service;

import static org.junit.Assert.*;

import beans.parameter.Parameter;
import common.data.db.DBConnect;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MySqlDataBackUpTest {
	static final DBConnect db = new DBConnect();
	String backupSwitch, path;
	File dir;

	static void set(String key, String value) throws Exception {
		db.runSqlUpdate("update sys_parameter set value='" + value + "' where parameter='" + key + "'");
	}

	static String mysql(File input, String... args) throws Exception {
		// -N drops column headers, so query output is plain values, one row per line; stderr is
		// merged so that a failing command's message becomes the assertion text.
		List<String> cmd = new ArrayList<>(List.of("mysql", "-uroot", "-N", "--default-character-set=utf8mb4"));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		Process p = (input == null ? pb : pb.redirectInput(input)).start();
		// All output is read before waitFor, so a child process with much output cannot block on a
		// full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Before
	public void setUp() throws Exception {
		backupSwitch = Parameter.get("system_db_backupswitch");
		path = Parameter.get("system_db_backuppath");
		dir = Files.createTempDirectory("s3backup").toFile();
		set("system_db_backuppath", dir.getPath());
		db.runSqlUpdate("create table if not exists s3_backup (id bigint primary key, siteid varchar(10), txt text, amount decimal(10,2), d datetime, b blob)");
		db.runSqlUpdate("delete from s3_backup");
		// Every value here needs care in a dump: a doubled quote, a backslash (the Java text sends
		// two, which MySQL reads as one), a real line feed and carriage return, Chinese text, a
		// hex blob, and a second row of nulls.
		db.runSqlUpdate("insert into s3_backup values (930001,'S3','it''s \\\\ a\n\r中文',12.50,'2024-05-06 07:08:09',x'ff00e4b8'),(930002,'S3',null,null,null,null)");
		db.runSqlUpdate("create or replace view s3_backup_v as select id, txt from s3_backup where amount > 0");
		db.runSqlUpdate("drop trigger if exists s3_backup_tr");
		db.runSqlUpdate("create trigger s3_backup_tr before insert on s3_backup for each row set new.siteid = 'S3'");
	}

	@After
	public void tearDown() throws Exception {
		set("system_db_backupswitch", backupSwitch);
		set("system_db_backuppath", path);
		db.runSqlUpdate("drop view if exists s3_backup_v");
		db.runSqlUpdate("drop table if exists s3_backup");
		mysql(null, "-e", "drop database if exists yos_restore");
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	@Test
	public void backupLeavesZipOfDumpThatRestores() throws Exception {
		set("system_db_backupswitch", "1");
		new MySqlDataBackUp().serviceRun();
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("\\d{14}_yos\\.zip"));
		// The dump is extracted into the backup folder after the file count was taken, so tearDown
		// deletes it with the rest.
		File sql = new File(dir, "dump.sql");
		try (ZipFile zip = new ZipFile(files[0])) {
			ZipEntry entry = zip.entries().nextElement();
			assertEquals(files[0].getName().replace(".zip", ".sql"), entry.getName());
			Files.copy(zip.getInputStream(entry), sql.toPath());
		}
		mysql(null, "-e", "drop database if exists yos_restore; create database yos_restore");
		mysql(sql, "yos_restore");
		// %1$s puts the one schema name into all three queries: the rows, the view, and the
		// trigger's table.
		String q = "select * from %1$s.s3_backup order by id; select table_name from information_schema.views where table_schema='%1$s'"
				+ " and table_name='s3_backup_v'; select event_object_table from information_schema.triggers where trigger_name='s3_backup_tr' and trigger_schema='%1$s'";
		String live = mysql(null, "-e", q.formatted("yos"));
		// Requires the live schema to actually hold the rows, the view and the trigger, so the
		// equality below cannot pass on two empty outputs.
		assertTrue(live, live.contains("930002") && live.endsWith("s3_backup_v\ns3_backup\n"));
		assertEquals(live, mysql(null, "-e", q.formatted("yos_restore")));
	}

	@Test
	public void switchOffWritesNothing() throws Exception {
		set("system_db_backupswitch", "0");
		new MySqlDataBackUp().serviceRun();
		assertEquals(0, dir.listFiles().length);
	}
}
