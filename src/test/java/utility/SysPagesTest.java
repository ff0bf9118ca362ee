/*
 * Checks the HTML status page from sysmsg, the log text from syslog and the time returned by
 * ExpiryTime.get.
 */
package utility;

import static org.junit.Assert.*;

import common.parameter.properties;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Test;

public class SysPagesTest {

	@Test
	public void systemMsgPageHasEverySectionAndRoundedUsage() throws Exception {
		String html = new sysmsg().getSystemMsg();
		assertTrue(html.startsWith("<!DOCTYPE html>") && html.endsWith("</body></html>"));
		for (String s : new String[] { "系统信息", "编译信息", "类加载信息", "运行时信息", "内存管理器信息", "垃圾回收信息", "vm内存信息", "vm各内存区信息", "线程" }) {
			assertTrue(s, html.contains("===========打印" + s + "=========="));
		}
		assertTrue(html.contains("进程PID=" + ProcessHandle.current().pid() + "<br/>"));
		// Each usage figure between 使用率 and % must be whole, carry at most two decimals, or be
		// NaN: 12.35% passes, 12.345% fails.
		Matcher m = Pattern.compile("使用率[:=]([^%]*)%").matcher(html);
		int n = 0;
		for (; m.find(); n++) {
			assertTrue(m.group(1), m.group(1).matches("\\d+(\\.\\d{1,2})?|NaN"));
		}
		assertTrue(n >= 3);
	}

	@Test
	public void systemLogIsTheFileLog4jWrites() throws Exception {
		PropertyConfigurator.configure(properties.getLog4jProperties());
		// nanoTime makes the line unique, so an entry left by an earlier run cannot satisfy the
		// check.
		String line = "U6日志 " + System.nanoTime();
		Logger.getLogger(SysPagesTest.class).info(line);
		String log = new syslog().getSystemLog();
		assertTrue(log.contains(" INFO  [" + Thread.currentThread().getName() + "] utility.SysPagesTest - " + line));
	}

	@Test
	public void expiryIsAnHourFromNowWithTheStartSecond() {
		Calendar start = Calendar.getInstance();
		start.set(2020, 0, 1, 0, 0, 7);
		long now = System.currentTimeMillis();
		// Only the second is taken from start: with now at 10:15:42, both 11:15:07 and 11:16:07
		// lie within the 61-second tolerance of an hour ahead.
		Calendar end = ExpiryTime.get(start);
		assertEquals(7, end.get(Calendar.SECOND));
		assertTrue(Math.abs(end.getTimeInMillis() - now - 3600_000L) <= 61_000L);
	}
}
