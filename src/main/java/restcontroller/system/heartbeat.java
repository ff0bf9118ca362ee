/*
 * Answers a heartbeat call with a bare success response that carries no data; the API is declared
 * with accesstoken set to false.
 */
package restcontroller.system;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.YosException;
import common.annotation.API;

import restcontroller.R;

/**
 * 系统心跳检测
 */
public class heartbeat extends Controller {

	/**
	 * 构造函数
	 * @param content	数据集合
	 */
	public heartbeat(JSONObject content) throws YosException {
		super(content);
	}
	
	@API(title = "心跳监控",
	accesstoken = false,
	apiversion = R.ID10000100.v1.class)
	public String check() {
		return getSucReturnObject().toString();
	}
}
