package utility.bankdocking.boc.tool;

/**
 * <b>中行报文工具</b>
 */
public class Tool {

	/**
	 * <p><b>非空判断</b></p>
	 * <p>null、空字符串及全为空白的字符串视为空</p>
	 * @param s
	 * @return
	 */
	public static boolean isNotNull(String s) {
		return s != null && !s.trim().equals("");
	}
}
