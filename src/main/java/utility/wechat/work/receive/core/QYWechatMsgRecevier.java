/*
 * Declares one abstract handler per incoming message kind (text, image, voice, video, short video,
 * location) and per event kind (subscribe, location, click, view, enter agent and two scan-code
 * variants). Each handler takes that kind's fields plus the sender and recipient names and returns
 * a String.
 */
package utility.wechat.work.receive.core;

public abstract class QYWechatMsgRecevier {
	
	/**
	 * Each receiver instance gets its own CreateMsg, which keeps no state, for building reply XML.
	 */
	public CreateMsg createMsg=new CreateMsg();
	public abstract  String switchTextMsg(String content, String FromUserName, String ToUserName);
	public abstract String switchImageMsg(String PicUrl, String MediaId, String FromUserName, String ToUserName);
	public abstract String switchVoiceMsg(String MediaId, String Format, String FromUserName, String ToUserName);
	public abstract String switchVideoMsg(String MediaId, String ThumbMediaId, String FromUserName, String ToUserName);
	public abstract String switchShortvideoMsg(String MediaId, String ThumbMediaId, String FromUserName, String ToUserName);
	public abstract String switchLocationMsg(String Location_X, String Location_Y, String Scale, String Label, String FromUserName, String ToUserName);
	public abstract String switchSubscribeEventMsg(String AgentID, String FromUserName, String ToUserName);
	public abstract String switchLocationEventMsg(String AgentID, String Latitude, String Longitude, String Precision, String FromUserName, String ToUserName);
	public abstract String switchClickEventMsg(String eventKey, String FromUserName, String ToUserName);
	public abstract String switchViewEventMsg(String url, String FromUserName, String ToUserName);
	public abstract String switchEnter_agentEventMsg(String eventKey, String FromUserName, String ToUserName);
	/**
	 * The push and wait-message scan handlers share one parameter list, and only the event kind
	 * bound to each differs.
	 */
	public abstract String switchScancode_pushEventMsg(String eventKey, String ScanType, String ScanResult, String FromUserName, String ToUserName);
	public abstract String switchScancode_waitmsgEventMsg(String eventKey, String ScanType, String ScanResult, String FromUserName, String ToUserName);
}
