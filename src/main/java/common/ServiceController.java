package common;

/**
 * <b>后台定时服务基类</b>
 * 
 * <p>service 包下的子类由 InitService 定时执行</p>
 */
public abstract class ServiceController extends BaseClass {

	/**
	 * <b>服务执行方法</b>
	 */
	public abstract void serviceRun() throws YosException;
}
