/*
 * Carries a loan application request: order, merchant, applicant identity, loan and payment type
 * codes, a date window, amounts and a list of LoanOrder entries. Each field is bound to an
 * upper-case JSON key by a fastjson annotation. Every accessor is a plain get or set with no
 * defaulting or checks, so unset strings stay null and unset amounts stay 0.0.
 */
package utility.bankdocking.zjrc.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class LoanApplication {
	
	//交易时间
	@JSONField(name = "TRAN_TIME")
	private String tRAN_TIME;
	
	//订单号
	@JSONField(name = "ORDER_ID")
	private String oRDER_ID;
	
	//平台特约委托商户编号
	@JSONField(name = "MERCHANTNO")
	private String mERCHANTNO;
	
	//平台特约分润商户编号
	@JSONField(name = "MERCHANTID")
	private String mERCHANTID;
	
	//平台特约分润商户名称
	@JSONField(name = "MERCHANTNAME")
	private String mERCHANTNAME;
	
	//交易金额
	@JSONField(name = "PAY_AMT")
	private double pAY_AMT;
	
	//货币类型
	@JSONField(name = "CURRENCY")
	private String cURRENCY;
	
	//申请方返回 url
	@JSONField(name = "MERURL")
	private String mERURL;
	
	//直接还款回调
	@JSONField(name = "MERURL1")
	private String mERURL1;
	
	//平台编号
	@JSONField(name = "PTNUM")
	private String pTNUM;
	
	//借据类型(1-售后分期)
	@JSONField(name = "LNCI_TYPE")
	private String lNCI_TYPE;
	
	//证件号码
	@JSONField(name = "ID")
	private String iD;
	
	//证件类型(1-身份证)
	@JSONField(name = "ID_TYPE")
	private String iD_TYPE;
	
	//借款类型(0-现金分期,1-消费[现金]分期,2-消费[非现金]分期)
	@JSONField(name = "LOAN_TYPE")
	private String lOAN_TYPE;
	
	//分期支付模式(1-借据,2-ERV)
	@JSONField(name = "PAY_TYPE")
	private String pAY_TYPE;
	
	//开始日期
	@JSONField(name = "START_DATE")
	private String sTART_DATE;
	
	//结束日期
	@JSONField(name = "END_DATE")
	private String eND_DATE;
	
	//商户专属额度
	@JSONField(name = "AMOUNT")
	private double aMOUNT;

	//订单对象
	@JSONField(name = "LIST")
	private List<LoanOrder> lIST;

	public String gettRAN_TIME() {
		return tRAN_TIME;
	}

	public void settRAN_TIME(String tRAN_TIME) {
		this.tRAN_TIME = tRAN_TIME;
	}

	public String getoRDER_ID() {
		return oRDER_ID;
	}

	public void setoRDER_ID(String oRDER_ID) {
		this.oRDER_ID = oRDER_ID;
	}

	public String getmERCHANTNO() {
		return mERCHANTNO;
	}

	public void setmERCHANTNO(String mERCHANTNO) {
		this.mERCHANTNO = mERCHANTNO;
	}

	public String getmERCHANTID() {
		return mERCHANTID;
	}

	public void setmERCHANTID(String mERCHANTID) {
		this.mERCHANTID = mERCHANTID;
	}

	public String getmERCHANTNAME() {
		return mERCHANTNAME;
	}

	public void setmERCHANTNAME(String mERCHANTNAME) {
		this.mERCHANTNAME = mERCHANTNAME;
	}

	/**
	 * Kept as a double. No link to the LoanOrder amounts in the list is enforced, so the two can
	 * disagree.
	 */
	public double getpAY_AMT() {
		return pAY_AMT;
	}

	public void setpAY_AMT(double pAY_AMT) {
		this.pAY_AMT = pAY_AMT;
	}

	public String getcURRENCY() {
		return cURRENCY;
	}

	public void setcURRENCY(String cURRENCY) {
		this.cURRENCY = cURRENCY;
	}

	public String getmERURL() {
		return mERURL;
	}

	public void setmERURL(String mERURL) {
		this.mERURL = mERURL;
	}

	public String getmERURL1() {
		return mERURL1;
	}

	public void setmERURL1(String mERURL1) {
		this.mERURL1 = mERURL1;
	}

	public String getpTNUM() {
		return pTNUM;
	}

	public void setpTNUM(String pTNUM) {
		this.pTNUM = pTNUM;
	}

	public String getlNCI_TYPE() {
		return lNCI_TYPE;
	}

	public void setlNCI_TYPE(String lNCI_TYPE) {
		this.lNCI_TYPE = lNCI_TYPE;
	}

	public String getiD() {
		return iD;
	}

	public void setiD(String iD) {
		this.iD = iD;
	}

	/**
	 * The identity type code is stored as given; nothing ties it to the format of the id number.
	 */
	public String getiD_TYPE() {
		return iD_TYPE;
	}

	public void setiD_TYPE(String iD_TYPE) {
		this.iD_TYPE = iD_TYPE;
	}

	/**
	 * Loan and pay type codes are free strings, and values outside the listed codes are accepted.
	 */
	public String getlOAN_TYPE() {
		return lOAN_TYPE;
	}

	public void setlOAN_TYPE(String lOAN_TYPE) {
		this.lOAN_TYPE = lOAN_TYPE;
	}

	public String getpAY_TYPE() {
		return pAY_TYPE;
	}

	public void setpAY_TYPE(String pAY_TYPE) {
		this.pAY_TYPE = pAY_TYPE;
	}

	/**
	 * Start and end dates are independent strings; nothing checks their format or that the start
	 * comes before the end.
	 */
	public String getsTART_DATE() {
		return sTART_DATE;
	}

	public void setsTART_DATE(String sTART_DATE) {
		this.sTART_DATE = sTART_DATE;
	}

	public String geteND_DATE() {
		return eND_DATE;
	}

	public void seteND_DATE(String eND_DATE) {
		this.eND_DATE = eND_DATE;
	}

	/**
	 * Like the pay amount, an unset value reads as 0.0, which cannot be told apart from a quota of
	 * zero.
	 */
	public double getaMOUNT() {
		return aMOUNT;
	}

	public void setaMOUNT(double aMOUNT) {
		this.aMOUNT = aMOUNT;
	}

	/**
	 * Returns the stored list reference itself, so changes a caller makes to it alter this
	 * application's orders. It is null until set.
	 */
	public List<LoanOrder> getlIST() {
		return lIST;
	}

	/**
	 * Keeps the caller's list as passed, without copying, so later changes to that list show up
	 * here.
	 */
	public void setlIST(List<LoanOrder> lIST) {
		this.lIST = lIST;
	}
	
	
}
