/*
 * Expects constructing Menu to leave the menu readable from the API base set under wechat.work.api
 * in the yos properties. The menu has three top buttons: the first two hold click sub-buttons
 * keyed 01 to 07, and the third is a scancode_waitmsg button keyed 08.
 */
package utility.wechat.work.stopusing;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import common.parameter.properties;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class MenuTest {

	private static String api(String call) throws Exception {
		URL url = new URL(properties.getYosProperties().getProperty("wechat.work.api") + "/cgi-bin/menu/" + call);
		return new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void menuIsCreatedForAgentZero() throws Exception {
		new Menu();
		String click = "{\"type\":\"click\",\"name\":\"%s\",\"key\":\"%s\"}";
		String expected = "{\"button\":[{\"name\":\"基础信息\",\"sub_button\":["
				+ String.join(",", String.format(click, "个人信息", "01"), String.format(click, "促销信息", "02"), String.format(click, "最近转入", "03"),
						String.format(click, "最近支付", "04"), String.format(click, "订单查询", "05"))
				+ "]},{\"name\":\"账户信息\",\"sub_button\":[" + String.format(click, "资金账户余额", "06") + "," + String.format(click, "费用账户 余额", "07")
				+ "]},{\"name\":\"扫码\",\"type\":\"scancode_waitmsg\",\"key\":\"08\"}]}";
		// Both sides are parsed, so key order and spacing do not matter; the menu is read for
		// agent 0 with an empty access_token.
		assertEquals(JSON.parse(expected), JSON.parse(api("get?access_token=&agentid=0")));
	}
}
