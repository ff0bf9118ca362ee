/*
 * Declares a single method whose String result implementers supply.
 */
package utility.wechat.work.receive.core;

public interface wechatindexClient {
	public String getSystemClient();
}
