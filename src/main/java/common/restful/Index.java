/*
 * Takes the POST body at the index path, parses it as JSON, finds the target API by classname and
 * method or else by id and version, wraps the request data in a YosRequest, and returns the API's
 * result as JSON. A non-empty requestkey already seen is answered with an error instead of running
 * the API. YosException and JSON parse errors become error objects, so those failures still
 * produce a JSON response.
 */
package common.restful;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import common.ReturnObject_Err;
import common.YosException;
import common.api.YOSAPI;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

/**
 * <b>接口请求入口</b>
 * 
 * <p>POST /rest/index，内容为 {"id":接口ID,"version":版本,"content":{...},"accesstoken":"","systemappid":0,"requestkey":"","isdebug":false}，
 * 也可用 classname + method 指定接口</p>
 */
@Path("index")
public class Index extends Basic {

	@POST
	@Produces("application/json;charset=utf-8")
	public String index(@Context HttpServletRequest httpServletRequest, String body) {
		try {
			// OrderedField keeps the body's key order in the parsed objects; an empty body parses
			// to null and is rejected next.
			JSONObject requestObject = JSONObject.parseObject(body, Feature.OrderedField);
			if (requestObject == null) throw new YosException("请求内容为空！");
			String requestkey = requestObject.getString("requestkey");
			// The duplicate check runs only for a non-empty key, before any API lookup.
			if (requestkey != null && !requestkey.equals("") && isrequestallreadypost(requestkey)) {
				return new ReturnObject_Err().setErrMsg("请勿重复提交！").toString();
			}
			YOSAPI yosapi;
			// Both keys are needed for the name lookup; otherwise missing id or version read as 0.
			if (requestObject.containsKey("classname") && requestObject.containsKey("method")) {
				yosapi = YOSAPI.getApi(requestObject.getString("classname"), requestObject.getString("method"));
			} else {
				yosapi = YOSAPI.getApi(requestObject.getLongValue("id"), requestObject.getIntValue("version"));
			}
			// A missing content becomes an empty ordered JSONObject, so the API always gets an
			// object.
			JSONObject content = requestObject.getJSONObject("content");
			// getSession(true) creates a session when the request has none, so a session id is
			// always set.
			YOSAPI.YosRequest request = new YOSAPI.YosRequest()
					.setHttpServletRequest(httpServletRequest)
					.setRequestKey(requestkey == null ? "" : requestkey)
					.setAccesstoken(requestObject.containsKey("accesstoken") ? requestObject.getString("accesstoken") : "")
					.setRequestsessionid(httpServletRequest.getSession(true).getId())
					.setContent(content == null ? new JSONObject(true) : content)
					.setSystemappId(requestObject.getLongValue("systemappid"));
			request.setIsdebug(requestObject.getBooleanValue("isdebug"));
			// WriteMapNullValue keeps null-valued keys in the output instead of dropping them.
			return JSON.toJSONString(yosapi.action(request), SerializerFeature.WriteMapNullValue);
		} catch (YosException e) {
			return new ReturnObject_Err().setErrMsg(e.getMessage()).toString();
		} catch (JSONException e) {
			// Malformed JSON gets a fixed message rather than the parser's text.
			return new ReturnObject_Err().setErrMsg("请求内容不是有效的JSON！").toString();
		}
	}
}
