/*
 * Warning response that starts with msg "提醒" and code 9 and, unlike the error and success objects,
 * sets no data key; the setters override msg or code, or add keys, and return this.
 */
package common;

/**
 * <b>返回提醒提示对象</b>
 * 
 *
 */
public class ReturnObject_Warn extends ReturnObject {
	public ReturnObject_Warn(Controller controller) {
		super(controller);
		this.put("msg", "提醒");
		this.put("code", 9);
	}

	/**
	 * <p><b>ReturnObject_Warn</b></p>
	 */
	public ReturnObject_Warn() {
		// This constructor leaves controller null.
		this.put("msg", "提醒");
		this.put("code", 9);
	}

	/**
	 * <p><b>setWarnMsg</b></p>
	 * @param warnmsg
	 * @return
	 */
	public ReturnObject_Warn setWarnMsg(String warnmsg) {
		this.put("msg", warnmsg);
		return this;
	}

	/**
	 * <p><b>setWarnCode</b></p>
	 * @param warncode
	 * @return
	 */
	public ReturnObject_Warn setWarnCode(int warncode) {
		this.put("code", warncode);
		return this;
	}

	/**
	 * <p><b>addKeyValue</b></p>
	 * @param key
	 * @param value
	 * @return
	 */
	public ReturnObject_Warn addKeyValue(String key, Object value) {
		this.put(key, value);
		return this;
	}
}
