/*
 * Mutable string holder: the text lives in a public StringBuffer that callers append to directly,
 * and toString returns its current content.
 */
package common;

/**
 * <b>修改字段可用类</b>
 *
 */
public class StringDsb {
	/**
	 * 	<p><b>strvalue</b></p>
	 */
	public StringBuffer strvalue;
	
	/**
	 * <p><b>StringDsb</b></p>
	 */
	public StringDsb() {
		strvalue=new StringBuffer();
	}
	
	/**
	 * <p><b>StringDsb</b></p>
	 * @param str
	 */
	public StringDsb(String str) {
		strvalue=new StringBuffer(str);
	}
	
	/**
	 * <p><b>toString</b></p>
	 */
	public String toString() {
		return strvalue.toString();
	}
}
