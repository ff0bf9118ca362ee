package service;

import static org.junit.Assert.*;

import beans.parameter.Parameter;
import com.alibaba.fastjson.JSON;
import common.data.db.DBConnect;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HWOBSMPCTaskQueryTest {
	static final DBConnect db = new DBConnect();
	String mpc, pending, done;

	static String createTask() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18002/v1/testproject/transcodings").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("{\"input\":{\"bucket\":\"yos\",\"location\":\"cn-north-4\",\"object\":\"s3/a.mp4\"},"
				+ "\"output\":{\"bucket\":\"yos\",\"location\":\"cn-north-4\",\"object\":\"s3/out\"}}").getBytes());
		return JSON.parseObject(new String(c.getInputStream().readAllBytes())).getString("task_id");
	}

	static int queries(String taskid) throws Exception {
		// getIntValue gives 0 for a task id that is missing from the counters, and the zero
		// assertions rely on this.
		return JSON.parseObject(new String(new URL("http://127.0.0.1:18002/stub/queries").openStream().readAllBytes())).getIntValue(taskid);
	}

	static void set(String value) throws Exception {
		db.runSqlUpdate("update sys_parameter set value='" + value + "' where parameter='attachment_huawei_obs_mpc'");
	}

	@Before
	public void setUp() throws Exception {
		mpc = Parameter.get("attachment_huawei_obs_mpc");
		// Fresh task ids on every run keep counts from earlier runs out of the exactly-once check.
		pending = createTask();
		done = createTask();
		db.runSqlUpdate("delete from sys_attachment where sys_attachmentid in (930201,930202)");
		db.runSqlUpdate("insert into sys_attachment values (930201,'" + pending + "',0),(930202,'" + done + "',1)");
	}

	@After
	public void tearDown() throws Exception {
		set(mpc);
	}

	@Test
	public void onQueriesEachPendingTaskOnce() throws Exception {
		set("true");
		new HWOBSMPCTaskQuery().serviceRun();
		assertEquals(1, queries(pending));
		assertEquals(0, queries(done));
	}

	@Test
	public void offQueriesNothing() throws Exception {
		set("false");
		new HWOBSMPCTaskQuery().serviceRun();
		assertEquals(0, queries(pending));
	}
}
