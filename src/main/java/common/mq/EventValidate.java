package common.mq;

import java.util.concurrent.ConcurrentHashMap;

/**
 * <b>设备数据</b>
 * 
 * <p>设备上报的每个数据点在存储前交由此处，保留每台设备最新的数据点</p>
 */
public class EventValidate {
	private static final ConcurrentHashMap<Long, MQDatas.MQData> latest = new ConcurrentHashMap<>();

	/**
	 * <b>保留设备的最新数据点</b>
	 * 
	 * @param w_deviceid 设备ID
	 * @param mqData 数据点
	 */
	public static void put(long w_deviceid, MQDatas.MQData mqData) {
		latest.put(w_deviceid, mqData);
	}
}
