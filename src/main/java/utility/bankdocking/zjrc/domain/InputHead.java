/*
 * Holds the header fields of a request, each bound by a fastjson annotation to an upper-case key
 * such as TRAN_DATE. Five getters (date, consumer id, scene, timestamp, channel) return a fixed or
 * clock-derived fallback when their field is null or empty. Sequence number, service code and
 * platform number have plain getters and setters. The five defaulted fields have no setters in
 * this class.
 */
package utility.bankdocking.zjrc.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InputHead {
	
	//交易日期
	@JSONField(name = "TRAN_DATE")
	private String tRAN_DATE;
	
	//请求方流水号
	@JSONField(name = "CONSUMER_SEQ_NO")
	private String cONSUMER_SEQ_NO;
	
	//请求方编号
	@JSONField(name = "CONSUMER_ID")
	private String cONSUMER_ID;
	
	//交易码
	@JSONField(name = "SERVICE_CODE")
	private String sERVICE_CODE;
	
	//交易场景
	@JSONField(name = "SERVICE_SCENE")
	private String sERVICE_SCENE;
	
	// 时间戳
	@JSONField(name = "TRAN_TIMESTAMP")
	private String tRAN_TIMESTAMP;
	
	// 发起交易渠道
	@JSONField(name = "CHANNEL")
	private String cHANNEL;
	
	// 融合层编号
	@JSONField(name = "PLATNUM")
	private String pLATNUM;
	

	/**
	 * A fresh SimpleDateFormat is built on every call and today's date is formatted as eight
	 * digits each time. The fallback is never stored, so two calls made on either side of midnight
	 * return different values.
	 */
	public String gettRAN_DATE() {
		if(tRAN_DATE == null || tRAN_DATE.equals("")){
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");//设置日期格式
			String dateTime = df.format(new Date());
	        return dateTime;
		}else{
			return tRAN_DATE;
		}
	}

	public String getcONSUMER_SEQ_NO() {
		return cONSUMER_SEQ_NO;
	}

	public void setcONSUMER_SEQ_NO(String cONSUMER_SEQ_NO) {
		this.cONSUMER_SEQ_NO = cONSUMER_SEQ_NO;
	}

	/**
	 * An empty string counts the same as null, so a blank value falls back to the fixed default
	 * instead of being returned empty.
	 */
	public String getcONSUMER_ID() {
		if(cONSUMER_ID == null || cONSUMER_ID.equals("")){
			return "002004";
		}else{
			return cONSUMER_ID;
		}
		
	}

	public String getsERVICE_CODE() {
		return sERVICE_CODE;
	}

	public void setsERVICE_CODE(String sERVICE_CODE) {
		this.sERVICE_CODE = sERVICE_CODE;
	}

	public String getsERVICE_SCENE() {
		if(sERVICE_SCENE == null || sERVICE_SCENE.equals("")){
			return "01";
		}else{
			return sERVICE_SCENE;
		}
		
	}

	/**
	 * Only the time of day is produced, as six HHmmss digits. It comes from a separate clock read
	 * than gettRAN_DATE, so the date and the time are not taken at one instant.
	 */
	public String gettRAN_TIMESTAMP() {
		if(tRAN_TIMESTAMP == null || tRAN_TIMESTAMP.equals("")){
			SimpleDateFormat df = new SimpleDateFormat("HHmmss");//设置日期格式
			String dateTime = df.format(new Date());
	        return dateTime;
		}else{
			return tRAN_TIMESTAMP;
		}
	}

	public String getcHANNEL() {
		if(cHANNEL == null || cHANNEL.equals("")){
			return "TPI01";
		}else{
			return cHANNEL;
		}		
	}

	public String getpLATNUM() {
		return pLATNUM;
	}

	public void setpLATNUM(String pLATNUM) {
		this.pLATNUM = pLATNUM;
	}
	
	
}
