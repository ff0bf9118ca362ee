/*
 * Checks string output: JSOND3BObject and JSOND3BArray keep null members as explicit nulls, even
 * inside a plain fastjson JSONObject.
 */
package common;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

public class JSOND3BStringDsbWhereTest {

	@Test
	public void jsonKeepsNullMembers() {
		JSOND3BObject o = new JSOND3BObject();
		o.put("a", null);
		assertEquals("{\"a\":null}", o.toString());
		JSONObject plain = new JSONObject();
		plain.put("b", null);
		JSOND3BArray arr = new JSOND3BArray();
		arr.add(plain);
		assertEquals("[{\"b\":null}]", arr.toString());
	}

	@Test
	public void whereAndsInParentheses() {
		StringDsbWhere where = new StringDsbWhere();
		where.and("t1.fname='123'");
		where.and("t1.siteid='U6'");
		// StringDsbWhere starts from " 1=1 ", or from the given condition, and appends each and()
		// argument in its own parentheses.
		assertEquals("( 1=1  and (t1.fname='123') and (t1.siteid='U6'))", where.toString());
		StringDsbWhere given = new StringDsbWhere("a=1");
		given.and("b=2");
		assertEquals("( a=1  and (b=2))", given.toString());
	}
}
