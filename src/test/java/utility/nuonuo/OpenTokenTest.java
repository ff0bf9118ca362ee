/*
 * Checks that OpenToken.getMerchantToken hands site U6's nuonuo key and secret to the SDK and
 * passes on the message of the NNException it raises.
 */
package utility.nuonuo;

import static org.junit.Assert.*;

import common.data.db.DBConnect;
import nuonuo.open.sdk.NNException;
import org.junit.Test;

public class OpenTokenTest {

	private static String tokenError(String key, String secret) throws Exception {
		DBConnect db = new DBConnect();
		db.runSqlUpdate("delete from sys_site_parameter where siteid='U6' or sys_site_parameterid=960001");
		// With a null key no row is inserted, so the site has no parameters at all.
		if (key != null) {
			db.runSqlUpdate("insert into sys_site_parameter (sys_site_parameterid, siteid, nuonuo_invoice_appkey, nuonuo_invoice_appsecret) values (960001, 'U6', '"
					+ key + "', '" + secret + "')");
		}
		try {
			new OpenToken().getMerchantToken("U6");
			// null means no exception was thrown.
			return null;
		} catch (NNException e) {
			return e.getMessage();
		}
	}

	@Test
	public void sdkRefusesMissingKeys() throws Exception {
		assertEquals("AppKey不能为空", tokenError(null, null));
		// 站点的 appkey 已交到 SDK，SDK 在联网前校验 appsecret；诺诺开放平台在本机不可达，不发起联网调用
		assertEquals("AppSecret不能为空", tokenError("U6KEY960001", ""));
	}
}
