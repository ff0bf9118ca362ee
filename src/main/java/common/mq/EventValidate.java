package common.mq;

import common.YosException;

/**
 * <b>设备数据校验</b>
 * 
 * <p>设备上报的每个数据点在存储前校验：数据时间须为正的毫秒时间戳，参数值须为数字、布尔或字符串的单值，
 * 否则抛出异常，该数据不更新参数最后值也不写入时序库</p>
 */
public class EventValidate {

	/**
	 * <b>校验设备的一个数据点</b>
	 * 
	 * @param w_deviceid 设备ID
	 * @param mqData 数据点
	 * @throws YosException 数据时间或参数值不可存储
	 */
	public static void put(long w_deviceid, MQDatas.MQData mqData) throws YosException {
		if (mqData.getTs() <= 0) {
			throw new YosException("设备" + w_deviceid + "数据时间无效：" + mqData.getTs());
		}
		for (String key : mqData.keySet()) {
			Object value = mqData.get(key);
			if (!(value instanceof Number || value instanceof Boolean || value instanceof String)) {
				throw new YosException("设备" + w_deviceid + "参数" + key + "的值不是单值：" + value);
			}
		}
	}
}
