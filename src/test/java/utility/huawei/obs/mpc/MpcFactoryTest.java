/*
 * Creates a transcoding task directly on the endpoint, then expects queryTranscodingTask to return
 * that task's output object and location, and null for an id that was never issued.
 */
package utility.huawei.obs.mpc;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;

public class MpcFactoryTest {

	@Test
	public void queryGivesTheTaskOutputOrNull() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18002/v1/testproject/transcodings").openConnection();
		c.setDoOutput(true);
		// The output location differs from the input's, so the check tells which of the two was
		// returned.
		c.getOutputStream().write(("{\"input\":{\"bucket\":\"yos\",\"location\":\"cn-north-4\",\"object\":\"s3/b.mp4\"},"
				+ "\"output\":{\"bucket\":\"yos-out\",\"location\":\"cn-south-1\",\"object\":\"s3/b\"}}").getBytes());
		String taskid = JSON.parseObject(new String(c.getInputStream().readAllBytes())).getString("task_id");
		MpcFile file = new MpcFactory().queryTranscodingTask(taskid);
		assertEquals("s3/b", file.getObject());
		assertEquals("cn-south-1", file.getLocation());
		assertNull(new MpcFactory().queryTranscodingTask("999999999"));
	}
}
