/*
 * Builds an SQL where clause that starts as " 1=1 " or a given condition and appends each further
 * condition as " and (...)"; toString returns the whole clause in parentheses.
 */
package common;

/**
 * <b>修改的Where可用类</b>
 *
 */
public class StringDsbWhere extends StringDsb {
	/**
	 * 	<p><b>strvalue</b></p>
	 */
	public StringBuffer strvalue;
	
	/**
	 * <p><b>StringDsbWhere</b></p>
	 */
	public StringDsbWhere() {
		// Declares its own strvalue, hiding the inherited one; and and toString use only this one.
		strvalue=new StringBuffer(" 1=1 ");
	}
	
	/**
	 * <p><b>StringDsbWhere</b></p>
	 * @param where
	 */
	public StringDsbWhere(String where) {
		strvalue=new StringBuffer(" "+where+" ");
	}
	
	/**
	 * <p><b>and</b></p>
	 * @param str
	 */
	public StringBuffer and(String str) {
		strvalue.append(" and ("+str+")");
		return strvalue;
	}
	
	/**
	 * <p><b>toString</b></p>
	 */
	public String toString() {
		return "(" + strvalue + ")";
	}
	
	public static void main(String[] args) {
		StringDsbWhere stringDsb=new StringDsbWhere();
		// Afterwards toString gives "( 1=1  and (t1.fname='123'))".
		stringDsb.and("t1.fname='123'");
	}
}
