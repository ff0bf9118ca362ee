/*
 * Wraps a Huawei Cloud MPC client built from yos.properties and looks up transcoding tasks by ID,
 * returning where each task's output file is stored in OBS. SDK errors from building the client or
 * calling the service are rethrown as YosException with the SDK message.
 */
package utility.huawei.obs.mpc;

import com.huaweicloud.sdk.core.auth.BasicCredentials;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.HttpConfig;
import com.huaweicloud.sdk.mpc.v1.MpcClient;
import com.huaweicloud.sdk.mpc.v1.model.ListTranscodingTaskRequest;
import com.huaweicloud.sdk.mpc.v1.model.ListTranscodingTaskResponse;
import com.huaweicloud.sdk.mpc.v1.model.ObsObjInfo;
import com.huaweicloud.sdk.mpc.v1.model.QueryTranscodingsTaskResponse;

import common.YosException;
import common.parameter.properties;

import java.util.Collections;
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
	 * @throws YosException 客户端创建失败
	 */
	public MpcFactory() throws YosException {
		Properties yosProperties = properties.getYosProperties();
		try {
			BasicCredentials credentials = new BasicCredentials().withAk(yosProperties.getProperty("huawei.mpc.ak"))
					.withSk(yosProperties.getProperty("huawei.mpc.sk")).withProjectId(yosProperties.getProperty("huawei.mpc.projectid"));
			mpcClient = MpcClient.newBuilder()
					.withHttpConfig(HttpConfig.getDefaultHttpConfig())
					.withCredential(credentials)
					.withEndpoints(Collections.singletonList(yosProperties.getProperty("huawei.mpc.endpoint")))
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
		ListTranscodingTaskResponse response;
		try {
			// taskid must be decimal text. For any other text, Long.valueOf throws a
			// NumberFormatException, which this method does not catch.
			response = mpcClient.listTranscodingTask(
					new ListTranscodingTaskRequest().withTaskId(Collections.singletonList(Long.valueOf(taskid))));
		} catch (SdkException e) {
			throw new YosException("华为云MPC转码任务查询失败：" + e.getMessage());
		}
		for (QueryTranscodingsTaskResponse task : response.getTaskArray()) {
			// Matches by exact string equality with the caller's taskid. The first matching task's
			// output object path and location form the result; with no match, the loop ends and
			// null is returned.
			if (taskid.equals(task.getTaskId())) {
				ObsObjInfo output = task.getOutput();
				return new MpcFile(output.getObject(), output.getLocation());
			}
		}
		return null;
	}

}
