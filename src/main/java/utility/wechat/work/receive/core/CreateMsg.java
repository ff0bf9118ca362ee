/*
 * Builds XML reply strings for a text message and for a news message holding a list of articles.
 * Each value is spliced into a CDATA section after passing through cdata, and CreateTime is
 * stamped with the current time in epoch milliseconds.
 */
package utility.wechat.work.receive.core;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CreateMsg {
	/**
	 * 发送文本消息
	 * @param content
	 * @param FromUser
	 * @param ToUser
	 * @return
	 */
	public String createTextMsg(String content,String FromUser,String ToUser){
		// The FromUser argument goes into ToUserName and ToUser goes into FromUserName, so passing
		// an incoming message's sender and recipient unchanged yields a reply with the two
		// swapped.
		String strmsg="<xml>\n<ToUserName><![CDATA["+cdata(FromUser)+"]]></ToUserName>\n<FromUserName><![CDATA["+cdata(ToUser)+"]]></FromUserName>\n<CreateTime>"+Calendar.getInstance().getTime().getTime()+"</CreateTime>\n<MsgType><![CDATA[text]]></MsgType>\n"
				+"<Content><![CDATA["+cdata(content)+"]]></Content>\n</xml>";
		return strmsg;
	}
	/**
	 * 发送图文消息
	 * @param content
	 * @param FromUser
	 * @param ToUser
	 * @return
	 */
	public String createNewsMsg(List<Map<String, String>> content, String FromUser, String ToUser){
		// ArticleCount comes from the list size, so an empty list gives 0 and an empty Articles
		// element.
		int count=content.size();
		Iterator<Map<String,String>> i=content.iterator();
		String items="";
		while(i.hasNext()){
			Map<String,String> m=i.next();
			String Title=m.get("Title");
			String Description=m.get("Description");
			String PicUrl=m.get("PicUrl");
			String Url=m.get("Url");
			String item="<item>" +
			"<Title><![CDATA["+cdata(Title)+"]]></Title> " +
			"<Description><![CDATA["+cdata(Description)+"]]></Description> " +
			"<PicUrl><![CDATA["+cdata(PicUrl)+"]]></PicUrl>" +
			"<Url><![CDATA["+cdata(Url)+"]]></Url>" +
			"</item>";
			items+=item;
		}
		
		String strmsg="<xml>\n<ToUserName><![CDATA["+cdata(FromUser)+"]]></ToUserName>\n<FromUserName><![CDATA["+cdata(ToUser)+"]]></FromUserName>\n<CreateTime>"
				+Calendar.getInstance().getTime().getTime()+"</CreateTime>\n<MsgType><![CDATA[news]]></MsgType>\n<ArticleCount>"
				+count+"</ArticleCount>\n"+"<Articles>"+items+"</Articles></xml>";
		return strmsg;
	}

	// 拆分值中的 "]]>"，避免提前结束 CDATA 段
	private static String cdata(String value){
		// For "a]]>b" this returns "a]]]]><![CDATA[>b", and null stays null.
		return value==null ? null : value.replace("]]>", "]]]]><![CDATA[>");
	}

}
