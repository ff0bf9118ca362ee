/*
 * Checked exception that carries only a message, thrown here for business, database and cloud-call
 * errors.
 */
package common;

/**
 * <b>系统业务异常</b>
 */
public class YosException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message 异常信息
	 */
	public YosException(String message) {
		super(message);
	}
}
