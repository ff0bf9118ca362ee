/*
 * Posts a menu JSON for one agent to the WeChat Work create-menu endpoint and judges success by
 * the errcode field of the JSON reply; failures in the request end in an error log rather than an
 * exception.
 */
package utility.wechat.work.stopusing;

import com.alibaba.fastjson.JSONObject;

import common.parameter.properties;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * <b>企业微信应用菜单创建</b>
 * 
 * <p>调用企业微信接口 /cgi-bin/menu/create，接口地址取 yos.properties 中 wechat.work.api</p>
 */
public class CreateMenu {
	private static final Logger logger = Logger.getLogger(CreateMenu.class);

	/**
	 * <p><b>创建菜单</b></p>
	 * <p>失败时仅记日志</p>
	 * @param accessToken 调用接口凭证
	 * @param menuJson 菜单JSON
	 * @param agentId 应用ID
	 */
	public static void createMenu(String accessToken, String menuJson, String agentId) {
		// An empty base leaves a URL with no scheme, so new URL throws and the catch logs it.
		String api = properties.getYosProperties().getProperty("wechat.work.api", "");
		try {
			// Encoding stops a token containing & or = from splitting into extra query parameters.
			URL url = new URL(api + "/cgi-bin/menu/create?access_token=" + URLEncoder.encode(accessToken, "UTF-8")
					+ "&agentid=" + URLEncoder.encode(agentId, "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			try (OutputStream outputStream = conn.getOutputStream()) {
				outputStream.write(menuJson.getBytes(StandardCharsets.UTF_8));
			}
			// An HTTP status of 400 or more makes getInputStream throw, so such replies are logged
			// through the catch rather than the errcode branch.
			String answer = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			conn.disconnect();
			JSONObject result = JSONObject.parseObject(answer);
			if (result.getIntValue("errcode") == 0) {
				logger.info("企业微信菜单创建成功，agentid=" + agentId);
			} else {
				logger.error("企业微信菜单创建失败，agentid=" + agentId + " " + answer);
			}
		} catch (Exception e) {
			logger.error("企业微信菜单创建失败，agentid=" + agentId + " " + e.getMessage());
		}
	}
}
