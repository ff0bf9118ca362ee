package utility.tools;

import javax.servlet.http.HttpServletRequest;

/**
 * <b>请求信息</b>
 */
public class WebRequest {

	/**
	 * <b>请求IP</b>，经代理时取 X-Forwarded-For 的第一个地址
	 */
	public static String getRequestIP(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (ip != null && !ip.trim().equals("")) {
			return ip.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}

	public static String getUserAgent(HttpServletRequest request) {
		String useragent = request.getHeader("User-Agent");
		return useragent == null ? "" : useragent;
	}
}
