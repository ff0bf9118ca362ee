/*
 * Fetches a merchant token through the NNOpenSDK singleton, using the invoice app key and secret
 * configured for the given site.
 */
package utility.nuonuo;

import beans.parameter.Parameter;

import common.BaseClass;
import common.YosException;

import nuonuo.open.sdk.NNOpenSDK;

public class OpenToken extends BaseClass {
	public static void main(String[] args) {
		
	}
	
	public String getMerchantToken(String siteid) throws YosException {
		NNOpenSDK sdk = NNOpenSDK.getIntance();
		return sdk.getMerchantToken(Parameter.get(siteid,"nuonuo_invoice_appkey"), Parameter.get(siteid,"nuonuo_invoice_appsecret"));
	}
}
