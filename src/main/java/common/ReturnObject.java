package common;

/**
 * <b>返回对象基类</b>
 * 
 * 
 */
public class ReturnObject extends JSOND3BObject {
	/**
	 * Null when built with the no-arg constructor. It is passed on to every result object created
	 * below.
	 */
	public Controller controller;

	public ReturnObject(Controller controller) {
		this.controller = controller;
	}

	/**
	 * <p>
	 * <b>ReturnObject</b>
	 * </p>
	 */
	public ReturnObject() {
	}

	/**
	 * <p>
	 * <b>getSucObject</b>
	 * </p>
	 * 
	 * @return
	 */
	public ReturnObject_Suc getSucObject() {
		// A new object; keys already put on this one are not carried over.
		return new ReturnObject_Suc(controller);
	}

	/**
	 * <p>
	 * <b>getErrObject</b>
	 * </p>
	 * 
	 * @return
	 */
	public ReturnObject_Err getErrObject() {
		return new ReturnObject_Err(controller);
	}

	/**
	 * <p>
	 * <b>getWarnObject</b>
	 * </p>
	 * 
	 * @return
	 */
	public ReturnObject_Warn getWarnObject() {
		return new ReturnObject_Warn(controller);
	}
}
