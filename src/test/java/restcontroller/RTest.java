/*
 * Runs R.main with System.err captured and checks which interface IDs the captured text reports as
 * unused: ID10000101 must appear, while ID10000100 and ID10015401 must not.
 */
package restcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * 接口ID检查：列出没有接口使用的ID
 */
public class RTest {

	@Test
	public void listsUnusedIds() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Autoflush and UTF-8 here match the UTF-8 decode below, so the Chinese text survives; the
		// original stream is put back in finally.
		System.setErr(new PrintStream(output, true, "UTF-8"));
		try {
			R.main(new String[0]);
		} catch (Exception e) {
			assertEquals("存在错误的接口ID", e.getMessage());
		} finally {
			System.setErr(err);
		}
		String printed = output.toString("UTF-8");
		assertTrue(printed.contains("ID10000101 没有被使用！"));
		assertFalse(printed.contains("ID10000100 没有被使用！"));
		assertFalse(printed.contains("ID10015401 没有被使用！"));
	}
}
