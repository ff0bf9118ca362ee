/*
 * Describes one order line inside a loan application: goods, price, quantity, sub-merchant details
 * and extension fields, each mapped by fastjson to an upper-case key. All accessors pass values
 * through except the order amount getter. That getter recomputes and stores price times quantity
 * whenever both are non-zero, so setting price and quantity makes any directly set amount
 * obsolete.
 */
package utility.bankdocking.zjrc.domain;

import com.alibaba.fastjson.annotation.JSONField;

public class LoanOrder {
	//订单时间
	@JSONField(name = "ORDER_TIME")
	private String oRDER_TIME;
	
	//订单号
	@JSONField(name = "ORDER_NO")
	private String oRDER_NO;
	
	//扩展 1
	@JSONField(name = "EXT1")
	private String eXT1;
	
	//扩展 2
	@JSONField(name = "EXT2")
	private String eXT2;
	
	//扩展 3
	@JSONField(name = "EXT3")
	private String eXT3;
	
	//商品名称
	@JSONField(name = "GOODS_NAME")
	private String gOODS_NAME;
	
	//规格
	@JSONField(name = "RULE")
	private String rULE;
	
	//单位
	@JSONField(name = "UNIT")
	private String uNIT;
	
	//数量
	@JSONField(name = "QUANTITY")
	private long qUANTITY;
	
	//单价
	@JSONField(name = "PRICE")
	private double pRICE;
	
	//订单金额
	@JSONField(name = "ORDER_AMOUNT")
	private double oRDER_AMOUNT;
	
	//订单状态
	@JSONField(name = "ORDER_STATUS")
	private String oRDER_STATUS;
	
	//补充明细信息
	@JSONField(name = "AMT_INFO")
	private String aMT_INFO;
	
	//子商户代码
	@JSONField(name = "SUBMERCHANTID")
	private String sUBMERCHANTID;
	
	//子商户订单号
	@JSONField(name = "SUBMERSEQNO")
	private String sUBMERSEQNO;
	
	//子商户支付产品信息
	@JSONField(name = "PRODUCTINFO")
	private String pRODUCTINFO;
	
	//子商户金额
	@JSONField(name = "SUBTRANSAMT")
	private long sUBTRANSAMT;
	
	//子商户订单时间
	@JSONField(name = "SUBMERDATETIME")
	private String sUBMERDATETIME;
	
	//子商户扩展信息
	@JSONField(name = "SUBMERIMPORT")
	private String sUBMERIMPORT;

	public String getoRDER_TIME() {
		return oRDER_TIME;
	}

	public void setoRDER_TIME(String oRDER_TIME) {
		this.oRDER_TIME = oRDER_TIME;
	}

	public String getoRDER_NO() {
		return oRDER_NO;
	}

	public void setoRDER_NO(String oRDER_NO) {
		this.oRDER_NO = oRDER_NO;
	}

	public String geteXT1() {
		return eXT1;
	}

	public void seteXT1(String eXT1) {
		this.eXT1 = eXT1;
	}

	public String geteXT2() {
		return eXT2;
	}

	public void seteXT2(String eXT2) {
		this.eXT2 = eXT2;
	}

	public String geteXT3() {
		return eXT3;
	}

	public void seteXT3(String eXT3) {
		this.eXT3 = eXT3;
	}

	public String getgOODS_NAME() {
		return gOODS_NAME;
	}

	public void setgOODS_NAME(String gOODS_NAME) {
		this.gOODS_NAME = gOODS_NAME;
	}

	public String getrULE() {
		return rULE;
	}

	public void setrULE(String rULE) {
		this.rULE = rULE;
	}

	public String getuNIT() {
		return uNIT;
	}

	public void setuNIT(String uNIT) {
		this.uNIT = uNIT;
	}

	/**
	 * Quantity is a long while price is a double; the amount getter takes their product as a
	 * double.
	 */
	public long getqUANTITY() {
		return qUANTITY;
	}

	public void setqUANTITY(long qUANTITY) {
		this.qUANTITY = qUANTITY;
	}

	public double getpRICE() {
		return pRICE;
	}

	/**
	 * Changing the price while quantity is non-zero changes what the next order amount read
	 * returns.
	 */
	public void setpRICE(double pRICE) {
		this.pRICE = pRICE;
	}



	public String getoRDER_STATUS() {
		return oRDER_STATUS;
	}

	public void setoRDER_STATUS(String oRDER_STATUS) {
		this.oRDER_STATUS = oRDER_STATUS;
	}

	public String getaMT_INFO() {
		return aMT_INFO;
	}

	public void setaMT_INFO(String aMT_INFO) {
		this.aMT_INFO = aMT_INFO;
	}

	public String getsUBMERCHANTID() {
		return sUBMERCHANTID;
	}

	public void setsUBMERCHANTID(String sUBMERCHANTID) {
		this.sUBMERCHANTID = sUBMERCHANTID;
	}

	public String getsUBMERSEQNO() {
		return sUBMERSEQNO;
	}

	public void setsUBMERSEQNO(String sUBMERSEQNO) {
		this.sUBMERSEQNO = sUBMERSEQNO;
	}

	public String getpRODUCTINFO() {
		return pRODUCTINFO;
	}

	public void setpRODUCTINFO(String pRODUCTINFO) {
		this.pRODUCTINFO = pRODUCTINFO;
	}

	/**
	 * The sub-merchant amount is a long and is neither derived from nor checked against the order
	 * amount.
	 */
	public long getsUBTRANSAMT() {
		return sUBTRANSAMT;
	}

	public void setsUBTRANSAMT(long sUBTRANSAMT) {
		this.sUBTRANSAMT = sUBTRANSAMT;
	}

	public String getsUBMERDATETIME() {
		return sUBMERDATETIME;
	}

	public void setsUBMERDATETIME(String sUBMERDATETIME) {
		this.sUBMERDATETIME = sUBMERDATETIME;
	}

	public String getsUBMERIMPORT() {
		return sUBMERIMPORT;
	}

	public void setsUBMERIMPORT(String sUBMERIMPORT) {
		this.sUBMERIMPORT = sUBMERIMPORT;
	}

	// 单价和数量都不为 0 时按单价 × 数量计算
	public double getoRDER_AMOUNT() {
		// Both factors must be non-zero, but negatives pass, so price -2.0 with quantity 3 gives
		// -6.0. With price 12.5 and quantity 4, the field becomes 50.0.
		if(this.getpRICE()!=0 && this.getqUANTITY()!=0){
			oRDER_AMOUNT = this.getpRICE() * this.getqUANTITY();
		}
		// When either factor is 0, the stored value comes back unchanged: price 0 with a set
		// amount of 30.0 returns 30.0. When the product is computed, the getter has already
		// overwritten the field, so reading has a side effect.
		return oRDER_AMOUNT;
	}

	/**
	 * A value set here survives only while price or quantity is 0; otherwise the next getter call
	 * replaces it.
	 */
	public void setoRDER_AMOUNT(double oRDER_AMOUNT) {
		this.oRDER_AMOUNT = oRDER_AMOUNT;
	}

	
	
	
	
}
