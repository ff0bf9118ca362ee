package utility.nuonuo;

import static org.junit.Assert.*;

import common.data.db.DBConnect;
import nuonuo.open.sdk.NNException;
import org.junit.Test;

public class OpenTokenTest {

	private static String tokenError(String key, String secret) throws Exception {
		DBConnect db = new DBConnect();
		db.runSqlUpdate("delete from sys_site_parameter where siteid='U6' or sys_site_parameterid=960001");
		if (key != null) {
			db.runSqlUpdate("insert into sys_site_parameter (sys_site_parameterid, siteid, nuonuo_invoice_appkey, nuonuo_invoice_appsecret) values (960001, 'U6', '"
					+ key + "', '" + secret + "')");
		}
		try {
			new OpenToken().getMerchantToken("U6");
			return null;
		} catch (NNException e) {
			return e.getMessage();
		}
	}

	@Test
	public void siteKeysGoToTheSdkTokenCall() throws Exception {
		// 诺诺开放平台在本机不可达：SDK 向 https://open.nuonuo.com/accessToken 发请求时抛出 NNException
		String error = tokenError("U6KEY960001", "U6SECRET960001");
		assertTrue(error, error == null || error.contains("https://open.nuonuo.com/accessToken"));
	}

	@Test
	public void sdkRefusesMissingKeys() throws Exception {
		assertEquals("AppKey不能为空", tokenError(null, null));
		assertEquals("AppSecret不能为空", tokenError("U6KEY960001", ""));
	}
}
