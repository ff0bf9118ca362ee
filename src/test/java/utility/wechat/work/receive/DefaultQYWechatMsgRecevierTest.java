/*
 * Checks the reply XML that DefaultQYWechatMsgRecevier builds for each incoming message and event
 * type. Each reply is parsed with dom4j and its elements are read, so a reply that is not
 * well-formed XML fails at the parse.
 */
package utility.wechat.work.receive;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class DefaultQYWechatMsgRecevierTest {
	private final DefaultQYWechatMsgRecevier r = new DefaultQYWechatMsgRecevier();

	private static Element xml(String s) throws Exception {
		return DocumentHelper.parseText(s).getRootElement();
	}

	@Test
	public void textReplyEchoesContentSafely() throws Exception {
		// Content holding ]]> and a tag must still parse and come back unchanged; the second and
		// third arguments come back as ToUserName and FromUserName.
		Element x = xml(r.switchTextMsg("a]]><b>", "user1", "corp1"));
		assertEquals("user1|corp1|text|a]]><b>",
				String.join("|", x.elementText("ToUserName"), x.elementText("FromUserName"), x.elementText("MsgType"), x.elementText("Content")));
		// Thirteen digits fits a time in milliseconds since the epoch.
		assertTrue(x.elementText("CreateTime").matches("\\d{13}"));
	}

	@Test
	public void eachMessageAndEventReply() throws Exception {
		String[][] cases = {
				{ r.switchClickEventMsg("K1", "u", "c"), "您点击的按钮键值是:K1" },
				{ r.switchImageMsg("http://p/1.jpg", "M", "u", "c"), "图片地址:http://p/1.jpg" },
				{ r.switchVoiceMsg("M1", "amr", "u", "c"), "媒体ID:M1" },
				{ r.switchVideoMsg("M2", "T", "u", "c"), "媒体ID:M2" },
				{ r.switchShortvideoMsg("M3", "T", "u", "c"), "媒体ID:M3" },
				{ r.switchLocationMsg("30.1", "120.2", "15", "杭州", "u", "c"), "纬度：30.1\n经度：120.2\n位置描述：杭州" },
				{ r.switchScancode_pushEventMsg("K", "qrcode", "EAN_13,690", "u", "c"), "类型：qrcode\n条码格式：EAN_13\n条码内容：690" },
				{ r.switchScancode_pushEventMsg("K", "qrcode", "http://q", "u", "c"), "类型：qrcode\n条码内容：http://q" },
				{ r.switchScancode_waitmsgEventMsg("K", "barcode", "EAN_13,690", "u", "c"), "类型：barcode\n条码格式：EAN_13\n条码内容：690" },
				{ r.switchScancode_waitmsgEventMsg("K", "qrcode", "http://q,1", "u", "c"), "类型：qrcode\n条码内容：http://q,1" },
				{ r.switchLocationEventMsg("1", "30", "120", "9", "u", "c"), "您当前所处的位置是\n纬度：30\n经度：120" } };
		for (String[] c : cases) {
			assertEquals(c[1], xml(c[0]).elementText("Content"));
		}
		// These three events must produce no reply at all.
		assertNull(r.switchSubscribeEventMsg("1", "u", "c"));
		assertNull(r.switchViewEventMsg("http://v", "u", "c"));
		assertNull(r.switchEnter_agentEventMsg("K", "u", "c"));
	}

	@Test
	public void newsReply() throws Exception {
		Map<String, String> a = new LinkedHashMap<>(), b = new LinkedHashMap<>();
		a.put("Title", "通知]]>");
		a.put("Description", "内容");
		a.put("PicUrl", "http://p/a.png");
		a.put("Url", "http://u/a");
		b.put("Title", "第二条");
		List<Map<String, String>> items = Arrays.asList(a, b);
		Element x = xml(r.createMsg.createNewsMsg(items, "user1", "corp1"));
		// ArticleCount must equal the number of items, and the second item carries only a Title.
		assertEquals("user1|corp1|news|2", String.join("|", x.elementText("ToUserName"), x.elementText("FromUserName"), x.elementText("MsgType"), x.elementText("ArticleCount")));
		List<Element> it = x.element("Articles").elements("item");
		assertEquals("通知]]>|内容|http://p/a.png|http://u/a", String.join("|", it.get(0).elementText("Title"), it.get(0).elementText("Description"),
				it.get(0).elementText("PicUrl"), it.get(0).elementText("Url")));
		assertEquals("第二条", it.get(1).elementText("Title"));
	}
}
