/*
 * Runs one pass of background jobs. It finds each ServiceController subclass under the "service"
 * package by reflection, creates it with its no-argument constructor and calls serviceRun.
 */
package common;

import java.util.Set;

import org.apache.log4j.Logger;
import org.reflections.Reflections;

/**
 * <b>后台定时任务</b>
 * 
 * <p>依次执行 service 包下所有的 ServiceController 子类</p>
 */
public class InitService implements Runnable {

	private final Logger logger = Logger.getLogger(InitService.class);

	@Override
	public void run() {
		Set<Class<? extends ServiceController>> subTypes = new Reflections("service").getSubTypesOf(ServiceController.class);
		for (Class<? extends ServiceController> clazz : subTypes) {
			// A failing job is logged and the remaining jobs still run; the run order follows the
			// Set and is not fixed.
			try {
				clazz.getDeclaredConstructor().newInstance().serviceRun();
			} catch (Throwable e) {
				logger.error(clazz.getName() + "执行失败：" + e.getMessage(), e);
			}
		}
	}
}
