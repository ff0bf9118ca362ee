/*
 * Immutable result naming where a transcoding output lives, as an object path and a region; the
 * constructor turns nulls into empty strings, so neither getter returns null.
 */
package utility.huawei.obs.mpc;

/**
 * 华为云MPC转码任务的输出文件
 * 由MpcFactory.queryTranscodingTask查询转码任务后返回，记录转码输出所在的OBS对象路径及区域
 */
public class MpcFile {

	// 转码输出的OBS对象路径
	private final String object;
	// 转码输出OBS桶所在的区域
	private final String location;

	MpcFile(String object, String location) {
		this.object = object == null ? "" : object;
		this.location = location == null ? "" : location;
	}

	/**
	 * 转码输出的OBS对象路径
	 * @return 对象路径，未返回时为空字符串
	 */
	public String getObject() {
		return object;
	}

	/**
	 * 转码输出OBS桶所在的区域
	 * @return 区域，未返回时为空字符串
	 */
	public String getLocation() {
		return location;
	}

}
