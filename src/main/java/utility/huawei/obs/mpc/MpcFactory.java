package utility.huawei.obs.mpc;

import com.huaweicloud.sdk.core.auth.BasicCredentials;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.exception.ServiceResponseException;
import com.huaweicloud.sdk.core.http.HttpConfig;
import com.huaweicloud.sdk.mpc.v1.MpcClient;
import com.huaweicloud.sdk.mpc.v1.model.ListTranscodingTaskRequest;
import com.huaweicloud.sdk.mpc.v1.model.ListTranscodingTaskResponse;
import com.huaweicloud.sdk.mpc.v1.model.ObsObjInfo;
import com.huaweicloud.sdk.mpc.v1.model.QueryTranscodingsTaskResponse;

import common.YosException;
import common.parameter.properties;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * 华为云MPC媒体处理（转码）
 * 按yos.properties中的huawei.mpc.endpoint、huawei.mpc.projectid、huawei.mpc.ak、huawei.mpc.sk创建MPC客户端，
 * 项目ID直接给出，不经IAM查询，所有请求只发往huawei.mpc.endpoint
 */
public class MpcFactory {

	private final MpcClient mpcClient;

	/**
	 * 按配置创建MPC客户端
	 * @throws YosException 配置缺失或客户端创建失败
	 */
	public MpcFactory() throws YosException {
		Properties yosProperties = properties.getYosProperties();
		String endpoint = yosProperties.getProperty("huawei.mpc.endpoint", "").trim();
		String projectid = yosProperties.getProperty("huawei.mpc.projectid", "").trim();
		String ak = yosProperties.getProperty("huawei.mpc.ak", "").trim();
		String sk = yosProperties.getProperty("huawei.mpc.sk", "").trim();
		if (endpoint.isEmpty() || projectid.isEmpty() || ak.isEmpty() || sk.isEmpty()) {
			throw new YosException(
					"华为云MPC未配置，请在yos.properties中设置huawei.mpc.endpoint、huawei.mpc.projectid、huawei.mpc.ak、huawei.mpc.sk");
		}
		try {
			BasicCredentials credentials = new BasicCredentials().withAk(ak).withSk(sk).withProjectId(projectid);
			mpcClient = MpcClient.newBuilder()
					.withHttpConfig(HttpConfig.getDefaultHttpConfig())
					.withCredential(credentials)
					.withEndpoints(Collections.singletonList(endpoint))
					.build();
		} catch (SdkException e) {
			throw new YosException("华为云MPC客户端创建失败：" + e.getMessage());
		}
	}

	/**
	 * 查询转码任务，返回该任务的输出文件
	 * @param taskid 转码任务ID
	 * @return 任务的输出文件（OBS对象路径及区域）；MPC中没有该任务时返回null
	 * @throws YosException MPC接口调用失败
	 */
	public MpcFile queryTranscodingTask(String taskid) throws YosException {
		long id;
		try {
			id = Long.parseLong(taskid == null ? "" : taskid.trim());
		} catch (NumberFormatException e) {
			// MPC的任务ID均为数字，其它取值不可能是MPC中的任务
			return null;
		}
		ListTranscodingTaskResponse response;
		try {
			response = mpcClient.listTranscodingTask(
					new ListTranscodingTaskRequest().withTaskId(Collections.singletonList(id)));
		} catch (ServiceResponseException e) {
			// MPC返回的错误：HTTP状态码、错误码及错误信息
			throw new YosException("华为云MPC转码任务查询失败：HTTP " + e.getHttpStatusCode()
					+ (e.getErrorCode() == null ? "" : " " + e.getErrorCode())
					+ (e.getErrorMsg() == null ? "" : " " + e.getErrorMsg()));
		} catch (SdkException e) {
			// 连接失败、超时等，附上底层原因
			throw new YosException("华为云MPC转码任务查询失败：" + e.getMessage()
					+ (e.getCause() == null || e.getCause().getMessage() == null ? "" : "，" + e.getCause().getMessage()));
		}
		List<QueryTranscodingsTaskResponse> tasks = response.getTaskArray();
		if (tasks == null) {
			return null;
		}
		for (QueryTranscodingsTaskResponse task : tasks) {
			if (String.valueOf(id).equals(task.getTaskId() == null ? "" : task.getTaskId().trim())) {
				ObsObjInfo output = task.getOutput();
				if (output == null) {
					return new MpcFile("", "");
				}
				return new MpcFile(output.getObject(), output.getLocation());
			}
		}
		return null;
	}

}
