/*
 * Loads yos.properties and log4j.properties from the classpath as UTF-8 on the first request and
 * caches each one for the life of the process. A missing file or read error is printed, and the
 * empty or partial Properties is still cached, so later calls do not retry.
 */
package common.parameter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * <b>配置文件</b>
 * 
 * <p>yos.properties：数据库及外部服务地址；log4j.properties：日志配置</p>
 */
public class properties {
	private static Properties yosProperties;
	private static Properties log4jProperties;

	public static synchronized Properties getYosProperties() {
		if (yosProperties == null) {
			yosProperties = load("yos.properties");
		}
		return yosProperties;
	}

	public static synchronized Properties getLog4jProperties() {
		if (log4jProperties == null) {
			log4jProperties = load("log4j.properties");
		}
		return log4jProperties;
	}

	private static Properties load(String filename) {
		Properties p = new Properties();
		try (InputStream inputStream = properties.class.getClassLoader().getResourceAsStream(filename)) {
			p.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
