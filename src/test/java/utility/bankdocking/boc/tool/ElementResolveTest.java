/*
 * Builds a bank response document by hand and checks what ElementResolve.elementResolve reads from
 * it: one TradeInfoResponseDetail per b2e0035-rs element, with the nested fractn part as its
 * PayerInfo.
 */
package utility.bankdocking.boc.tool;

import static org.junit.Assert.*;

import java.util.List;
import org.dom4j.DocumentHelper;
import org.junit.Test;
import utility.bankdocking.boc.domain.PayerInfo;
import utility.bankdocking.boc.domain.TradeInfoResponseDetail;

public class ElementResolveTest {

	private static List<TradeInfoResponseDetail> resolve(String... records) throws Exception {
		// Joining with the closing and opening tags wraps each record string in its own b2e0035-rs
		// element.
		String xml = "<trn-b2e0035-rs><status><rspcod>B001</rspcod></status><b2e0035-rs>" + String.join("</b2e0035-rs><b2e0035-rs>", records)
				+ "</b2e0035-rs></trn-b2e0035-rs>";
		return ElementResolve.elementResolve(DocumentHelper.parseText(xml).getRootElement());
	}

	@Test
	public void statementRecordsWithPayer() throws Exception {
		// The second record sets just an account, a voucher and a negative amount, so its other
		// fields must stay unset without error.
		List<TradeInfoResponseDetail> list = resolve(
				"<fractn><ibknum>104</ibknum><ibkname>中国银行杭州分行</ibkname><actacn>6216</actacn><acntname>张三</acntname><outref>R1</outref></fractn>"
						+ "<vchnum>V1</vchnum><transid>T9</transid><txndate>20240102</txndate><txntime>101010</txntime><txnamt>100.50</txnamt>"
						+ "<acctbal>2000</acctbal><avlbal>1900.5</avlbal><frzamt>99.5</frzamt><trncur>CNY</trncur><transtype>C</transtype><useinfo>货款</useinfo>",
				"<fractn><actacn>6217</actacn></fractn><vchnum>V2</vchnum><txnamt>-3</txnamt>");
		assertEquals(2, list.size());
		TradeInfoResponseDetail d = list.get(0);
		assertEquals("V1|T9|20240102|101010|CNY|C|货款", String.join("|", d.getVchnum(), d.getTransid(), d.getTxndate(), d.getTxntime(), d.getTrncur(),
				d.getTranstype(), d.getUseinfo()));
		// One exact comparison of the total, 4100.5; every amount here is exactly representable as
		// a double, so a zero delta holds.
		assertEquals(100.5 + 2000 + 1900.5 + 99.5, d.getTxnamt() + d.getAcctbal() + d.getAvlbal() + d.getFrzamt(), 0);
		PayerInfo p = d.getPayerInfo();
		assertEquals("104|中国银行杭州分行|6216|张三|R1", String.join("|", p.getIbknum(), p.getIbkname(), p.getActacn(), p.getAcntname(), p.getOutref()));
		assertEquals("V2", list.get(1).getVchnum());
		assertEquals(-3, list.get(1).getTxnamt(), 0);
		assertEquals("6217", list.get(1).getPayerInfo().getActacn());
	}

	@Test
	public void absentEmptyOrBlankFieldsReadAsEmptyOrZero() throws Exception {
		// Empty elements, whitespace-only elements and elements left out entirely are all covered
		// in this one record.
		TradeInfoResponseDetail d = resolve("<fractn><ibknum/><acntname>  </acntname></fractn><vchnum></vchnum><txnamt> </txnamt><useinfo>\t</useinfo>").get(0);
		// Concatenation gives an empty string only if every getter returns "", since a null would
		// add the text null.
		assertEquals("", d.getVchnum() + d.getTransid() + d.getUseinfo() + d.getFurinfo() + d.getMactacn() + d.getReserve3());
		assertEquals(0, d.getTxnamt() + d.getAcctbal() + d.getAvloverdramt(), 0);
		PayerInfo p = d.getPayerInfo();
		assertEquals("", p.getIbknum() + p.getIbkname() + p.getActacn() + p.getAcntname() + p.getOutref());
	}
}
