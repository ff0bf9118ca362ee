/*
 * Builds a menu definition as JSON inside the constructor and hands its text to
 * CreateMenu.createMenu, so creating a Menu performs that call and keeps no state. The root object
 * holds a button array of three entries: two parents whose sub_button arrays hold click items
 * keyed 01 to 05 and 06 to 07, and a scan-code entry keyed 08.
 */
package utility.wechat.work.stopusing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class Menu {
	public  Menu(){
		JSONObject rootMenu=new JSONObject();
		JSONArray buttons=new JSONArray();
		JSONObject button1= new JSONObject();
		button1.put("name","基础信息");
		JSONArray sub_buttons11=new JSONArray();
		JSONObject sub_button11= new JSONObject();
		sub_button11.put("type", "click");
		sub_button11.put("name", "个人信息");
		// Click items carry a key instead of a URL, and keys 01 to 08 are distinct across the
		// whole menu.
		sub_button11.put("key","01");
		sub_buttons11.add(sub_button11);
		JSONObject sub_button12= new JSONObject();
		sub_button12.put("type", "click");
		sub_button12.put("name", "促销信息");
		sub_button12.put("key","02");
		sub_buttons11.add(sub_button12);
		JSONObject sub_button13= new JSONObject();
		sub_button13.put("type", "click");
		sub_button13.put("name", "最近转入");
		sub_button13.put("key","03");
		sub_buttons11.add(sub_button13);
		JSONObject sub_button14= new JSONObject();
		sub_button14.put("type", "click");
		sub_button14.put("name", "最近支付");
		sub_button14.put("key","04");
		sub_buttons11.add(sub_button14);
		JSONObject sub_button15= new JSONObject();
		sub_button15.put("type", "click");
		sub_button15.put("name", "订单查询");
		sub_button15.put("key","05");
		sub_buttons11.add(sub_button15);
		// A parent entry has a name and sub_button but no type or key.
		button1.put("sub_button",sub_buttons11);
		JSONObject button2= new JSONObject();
		button2.put("name","账户信息");
		JSONArray sub_buttons21=new JSONArray();
		JSONObject sub_button21= new JSONObject();
		sub_button21.put("type", "click");
		sub_button21.put("name", "资金账户余额");
		sub_button21.put("key","06");
		sub_buttons21.add(sub_button21);
		JSONObject sub_button22= new JSONObject();
		sub_button22.put("type", "click");
		sub_button22.put("name", "费用账户 余额");
		sub_button22.put("key","07");
		sub_buttons21.add(sub_button22);
		button2.put("sub_button",sub_buttons21);
		JSONObject button3= new JSONObject();
		button3.put("name","扫码");
		button3.put("type","scancode_waitmsg");
		button3.put("key","08");
		// The order of these adds is the order of the top-level entries.
		buttons.add(button1);
		buttons.add(button2);
		buttons.add(button3);
		
		rootMenu.put("button", buttons);
		CreateMenu.createMenu("", rootMenu.toString(),"0");
	}
	
}
