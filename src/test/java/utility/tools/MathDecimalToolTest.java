/*
 * Math is this package's class, not java.lang.Math, which has no two-argument round.
 */
package utility.tools;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import org.junit.Test;

public class MathDecimalToolTest {

	@Test
	public void roundIsHalfUpOnTheDecimalValue() {
		// The double 1.005 lies just under 1.005, so getting 1.01 means half-up is applied to the
		// decimal value, not the binary one.
		assertEquals(1.01, Math.round(1.005, 2), 0);
		assertTrue(Double.isNaN(Math.round(0.0 / 0, 2)));
		assertEquals(Double.POSITIVE_INFINITY, Math.round(1.0 / 0, 2), 0);
	}

	@Test
	public void decimalAddMinMax() {
		BigDecimal a = new BigDecimal("1.10"), b = new BigDecimal("2.205"), c = new BigDecimal("-0.005");
		// BigDecimal.equals compares scale too, so the sum must keep scale 3.
		assertEquals(new BigDecimal("3.300"), DecimalTool.add(a, b, c));
		assertEquals(c, DecimalTool.min(a, b, c));
		assertEquals(b, DecimalTool.max(a, b, c));
		assertEquals(BigDecimal.ZERO, DecimalTool.add());
		assertNull(DecimalTool.min());
		assertNull(DecimalTool.max());
	}
}
