/*
 * fastjson JSONObject whose toString writes keys with null values, so {"a":null} is kept rather
 * than written as {}.
 */
package common;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * <b>JSONObject扩展类</b>
 * 
 *
 */
public class JSOND3BObject extends JSONObject {

	/**
	 * <p><b>toString</b></p>
	 */
	@Override
	public String toString() {
		return super.toString(SerializerFeature.WriteMapNullValue);
	}
}
