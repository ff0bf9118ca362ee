/*
 * Computes the lowercase hex MD5 of a string's UTF-8 bytes; any failure, including a null text, is
 * rethrown as YosException.
 */
package utility.tools;

import common.YosException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * <b>加密工具</b>
 */
public class Encryption {

	/**
	 * <b>MD5</b>，32位小写十六进制
	 */
	public static String Encode_MD5(String text) throws YosException {
		try {
			StringBuilder md5 = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// Each signed byte prints as two digits (for example -1 as ff), so the 16-byte
				// digest yields 32 characters.
				md5.append(String.format("%02x", b));
			}
			return md5.toString();
		} catch (Exception e) {
			throw new YosException(e.getMessage());
		}
	}
}
