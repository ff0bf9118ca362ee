/*
 * Error response preset to msg and data "失败" with code 0; the setters override the message or
 * code, or add keys, and return this so calls can be chained.
 */
package common;

/**
 * <b>返回失败提示对象</b>
 * 
 *
 */
public class ReturnObject_Err extends ReturnObject {
	public ReturnObject_Err(Controller controller) {
		super(controller);
		this.put("msg", "失败");
		this.put("code", 0);
		this.put("data", "失败");
	}
	
	/**
	 * <p><b>ReturnObject_Err</b></p>
	 */
	public ReturnObject_Err() {
		// This constructor leaves controller null.
		this.put("msg", "失败");
		this.put("code", 0);
		this.put("data", "失败");
	}
	
	/**
	 * <p><b>setErrMsg</b></p>
	 * @param errmsg
	 * @return
	 */
	public ReturnObject_Err setErrMsg(String errmsg) {
		// Only msg changes; data keeps its preset text.
		this.put("msg", errmsg);
		return this;
	}
	
	/**
	 * <p><b>setErrCode</b></p>
	 * @param errcode
	 * @return
	 */
	public ReturnObject_Err setErrCode(int errcode) {
		this.put("code", errcode);
		return this;
	}

	/**
	 * <p><b>addKeyValue</b></p>
	 * @param key
	 * @param value
	 * @return
	 */
	public ReturnObject_Err addKeyValue(String key, Object value) {
		this.put(key,value);
		return this;
	}
}
