/*
 * The data points parsed from one device message, stored as a list of MQData maps from parameter
 * name to value. Each point has a fixed timestamp and an optional message ID. MQData's constructor
 * is package-private, so code outside common.mq creates points through createMQData, which also
 * adds them to the list.
 */
package common.mq;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <b>设备消息数据集</b>
 * 
 * <p>一条MQTT消息解析出的数据点列表，也是外部协议jar（MsgProtocol的receive/publish）的数据约定</p>
 */
public class MQDatas extends ArrayList<MQDatas.MQData> {
	private static final long serialVersionUID = 1L;

	/**
	 * <b>新建一个数据点并加入列表</b>
	 * 
	 * @param ts 数据时间（毫秒时间戳）
	 * @return 新建的数据点
	 */
	public MQData createMQData(long ts) {
		MQData mqData = new MQData(ts);
		add(mqData);
		return mqData;
	}

	/**
	 * <b>数据点</b>
	 * 
	 * <p>参数名到参数值的映射，另带数据时间和消息ID</p>
	 */
	public static class MQData extends HashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		private final long ts;
		private String msgid;

		MQData(long ts) {
			this.ts = ts;
		}

		/**
		 * @return 数据时间（毫秒时间戳）
		 */
		public long getTs() {
			return ts;
		}

		/**
		 * @param msgid 消息ID
		 */
		public void setMsgid(String msgid) {
			this.msgid = msgid;
		}

		/**
		 * @return 消息ID
		 */
		public String getMsgid() {
			return msgid;
		}
	}
}
