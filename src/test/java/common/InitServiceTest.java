/*
 * Runs InitService directly and checks, through the monitor's message endpoint on port 18001, that
 * a heartbeat message is sent, also when an earlier service fails because the database URL
 * property has been removed. A temporary appender on InitService's logger captures the failure
 * message.
 */
package common;

import static org.junit.Assert.*;

import common.parameter.properties;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class InitServiceTest {

	static int heartbeats() throws Exception {
		String messages = new String(new URL("http://127.0.0.1:18001/messages").openStream().readAllBytes(), StandardCharsets.UTF_8);
		// The -1 limit keeps trailing empty parts, so the count is occurrences plus one, e.g. two
		// heartbeats give three parts; only the difference between calls matters.
		return messages.split("\"heartbeat\"", -1).length;
	}

	@Test
	public void runSendsHeartbeat() throws Exception {
		int before = heartbeats();
		new InitService().run();
		assertTrue(heartbeats() > before);
	}

	@Test
	public void throwingServiceDoesNotStopTheOthers() throws Exception {
		// 缺少数据库地址时MySqlDataBackUp（先于SystemHeartBeat执行）抛出异常
		List<String> errors = new ArrayList<>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				errors.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Properties p = properties.getYosProperties();
		// Removes the URL from the shared properties object; finally restores it so later tests
		// can still connect.
		String url = (String) p.remove("system.db.url");
		int before = heartbeats();
		Logger.getLogger(InitService.class).addAppender(appender);
		try {
			new InitService().run();
		} finally {
			p.setProperty("system.db.url", url);
			// The appender is removed so later tests do not write into this list.
			Logger.getLogger(InitService.class).removeAppender(appender);
		}
		// errors.toString() is the assertion message, showing what was logged when the expected
		// failure is missing.
		assertTrue(errors.toString(), errors.stream().anyMatch(e -> e.startsWith("service.MySqlDataBackUp执行失败")));
		assertTrue(heartbeats() > before);
	}
}
