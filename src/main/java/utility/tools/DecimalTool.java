/*
 * Static helpers that fold BigDecimal varargs into a sum, a minimum or a maximum.
 */
package utility.tools;

import java.math.BigDecimal;

public class DecimalTool {
    /**
     * Starts from zero, so no arguments give 0; a null argument makes BigDecimal.add throw.
     */
    public static BigDecimal add(BigDecimal... decimals) {
        BigDecimal bigDecimal = new BigDecimal(0);
        for (BigDecimal c : decimals) {
            bigDecimal = bigDecimal.add(c);
        }
        return bigDecimal;
    }

    /**
     * Takes the first argument as the starting value and compares each later one against it; no
     * arguments return null. max below works the same way.
     */
    public static BigDecimal min(BigDecimal... decimals) {
        BigDecimal bigDecimal = null;
        for (BigDecimal c : decimals) {
            if (bigDecimal == null) {
                bigDecimal = c;
            } else {
                bigDecimal = bigDecimal.min(c);
            }
        }
        return bigDecimal;
    }

    public static BigDecimal max(BigDecimal... decimals) {
        BigDecimal bigDecimal = null;
        for (BigDecimal c : decimals) {
            if (bigDecimal == null) {
                bigDecimal = c;
            } else {
                bigDecimal = bigDecimal.max(c);
            }
        }
        return bigDecimal;
    }
}
