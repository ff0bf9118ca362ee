/*
 * fastjson JSONArray whose toString keeps map entries with null values, e.g. {"a":null} instead of
 * {}.
 */
package common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * <b>JSONArray扩展类</b>
 * 
 *
 */
public class JSOND3BArray extends JSONArray {

	/**
	 * <p><b>toString</b></p>
	 */
	@Override
	public String toString() {
		return super.toString(SerializerFeature.WriteMapNullValue);
	}
}
