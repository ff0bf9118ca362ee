/*
 * Round-trips the zjrc loan beans through fastjson. Values set through accessors such as
 * settRAN_TIME must appear under upper-case keys such as ORDER_ID and read back again. IouInfos
 * uses camelCase keys, and InputHead and LoanOrder supply some values themselves.
 */
package utility.bankdocking.zjrc.domain;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import org.junit.Test;

public class LoanApplicationJsonTest {

	@Test
	public void loanJsonUsesTheBankFieldNames() {
		LoanApplication app = new LoanApplication();
		app.settRAN_TIME("20240102103000");
		app.setoRDER_ID("U6-960001");
		app.setpAY_AMT(12.5);
		app.setlNCI_TYPE("1");
		LoanOrder order = new LoanOrder();
		order.setoRDER_NO("N1");
		order.setgOODS_NAME("空调");
		app.setlIST(Arrays.asList(order));
		// Parsing the text again gives access to the keys exactly as they were written.
		JSONObject json = JSON.parseObject(JSON.toJSONString(app));
		assertEquals("U6-960001", json.getString("ORDER_ID"));
		assertEquals("空调", json.getJSONArray("LIST").getJSONObject(0).getString("GOODS_NAME"));
		LoanApplication back = JSON.parseObject(json.toJSONString(), LoanApplication.class);
		assertEquals("20240102103000|1|N1|空调", String.join("|", back.gettRAN_TIME(), back.getlNCI_TYPE(), back.getlIST().get(0).getoRDER_NO(),
				back.getlIST().get(0).getgOODS_NAME()));
		assertEquals(12.5, back.getpAY_AMT(), 0);
		IouInfos iou = JSON.parseObject("{\"debetNo\":\"D1\",\"loanAmt\":300.5,\"repayDate\":\"20240215\",\"lnciStatus\":\"1\"}", IouInfos.class);
		assertEquals("D1|20240215|1", String.join("|", iou.getDebetNo(), iou.getRepayDate(), iou.getLnciStatus()));
		assertEquals(300.5, JSON.parseObject(JSON.toJSONString(iou)).getDoubleValue("loanAmt"), 0);
		InputHead head = new InputHead();
		head.setsERVICE_CODE("LOAN01");
		head.setcONSUMER_SEQ_NO("SEQ1");
		JSONObject h = JSON.parseObject(JSON.toJSONString(head));
		// CONSUMER_ID, SERVICE_SCENE and CHANNEL are never set, so these three expected values
		// must come from InputHead itself.
		assertEquals("LOAN01|SEQ1|002004|01|TPI01",
				String.join("|", h.getString("SERVICE_CODE"), h.getString("CONSUMER_SEQ_NO"), h.getString("CONSUMER_ID"), h.getString("SERVICE_SCENE"), h.getString("CHANNEL")));
	}

	@Test
	public void orderAmountIsPriceTimesQuantityAndHeadDatesAreToday() {
		LoanOrder order = new LoanOrder();
		order.setpRICE(6.25);
		assertEquals(0, JSON.parseObject(JSON.toJSONString(order)).getDoubleValue("ORDER_AMOUNT"), 0);
		order.setqUANTITY(2);
		// ORDER_AMOUNT is expected as price times quantity: 6.25 × 2 = 12.5, and 0 while the
		// quantity is unset.
		assertEquals(12.5, JSON.parseObject(JSON.toJSONString(order)).getDoubleValue("ORDER_AMOUNT"), 0);
		// The date is taken before and after serializing, so the test still passes if midnight
		// falls in between.
		String before = new SimpleDateFormat("yyyyMMdd").format(new Date());
		JSONObject h = JSON.parseObject(JSON.toJSONString(new InputHead()));
		String after = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertTrue(h.getString("TRAN_DATE").equals(before) || h.getString("TRAN_DATE").equals(after));
		assertTrue(h.getString("TRAN_TIMESTAMP").matches("([01]\\d|2[0-3])[0-5]\\d[0-5]\\d"));
		// An unset field is left out, as fastjson omits null values by default.
		assertNull(h.get("SERVICE_CODE"));
	}
}
