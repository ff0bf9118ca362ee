/*
 * Service whose every run calls the static MessageMonitoringStation.heartBeat once, letting any
 * YosException propagate.
 */
package service;

import common.ServiceController;
import common.YosException;

import utility.tools.MessageMonitoringStation;

/**
 * 系统心跳服务
 */
public class SystemHeartBeat extends ServiceController {

	@Override
	public void serviceRun() throws YosException {
		//系统消息监控
		MessageMonitoringStation.heartBeat();
	}

}
