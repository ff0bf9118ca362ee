/*
 * Reads the client's address and User-Agent from a servlet request, returning an empty agent
 * instead of null.
 */
package utility.tools;

import javax.servlet.http.HttpServletRequest;

/**
 * <b>请求信息</b>
 */
public class WebRequest {

	/**
	 * <b>请求IP</b>
	 */
	public static String getRequestIP(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	public static String getUserAgent(HttpServletRequest request) {
		String useragent = request.getHeader("User-Agent");
		return useragent == null ? "" : useragent;
	}
}
