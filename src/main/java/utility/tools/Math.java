package utility.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * <b>数值计算</b>
 */
public class Math {

	/**
	 * <p><b>四舍五入</b></p>
	 * <p>保留scale位小数；非数值(NaN)及无穷大原样返回</p>
	 * @param value
	 * @param scale 小数位数
	 * @return
	 */
	public static double round(double value, int scale) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}
}
