/*
 * One result row, stored as an insertion-ordered map from column to value. Its typed getters
 * convert leniently instead of throwing: missing or null values read as "" or 0, and numbers are
 * parsed from their string form.
 */
package common.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

/**
 * <b>数据行</b>
 * 
 * <p>字段名与值，按查询字段顺序保存</p>
 */
public class Row extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public String getString(String key) {
		Object value = get(key);
		if (value == null) {
			return "";
		}
		// toPlainString avoids exponent form, so 1E+3 reads as "1000".
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	public long getLong(String key) {
		// Goes through getBigDecimal, so "12.7" gives 12 and "abc" gives 0.
		return getBigDecimal(key).longValue();
	}

	public int getInteger(String key) {
		return getBigDecimal(key).intValue();
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		// A string counts as true only for "1" or "true" in any letter case.
		return getString(key).equals("1") || getString(key).equalsIgnoreCase("true");
	}

	/**
	 * 空值及非数字返回0
	 */
	public BigDecimal getBigDecimal(String key) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(getString(key).trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	public JSONObject getJSONObject(String key) {
		Object value = get(key);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		// Non-empty text that is not valid JSON makes parseObject throw.
		return getString(key).equals("") ? new JSONObject() : JSON.parseObject(getString(key));
	}

	public JSONObject toJsonObject() {
		JSONObject object = new JSONObject(true);
		object.putAll(this);
		return object;
	}
}
