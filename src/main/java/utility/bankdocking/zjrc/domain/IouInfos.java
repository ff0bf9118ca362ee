/*
 * Plain holder of one loan note's figures and identifiers, with a getter and a setter per field
 * and no logic. Setters store the value unchecked and getters return it unchanged. Unlike the
 * other domain classes here, it carries no JSON key annotations.
 */
package utility.bankdocking.zjrc.domain;

public class IouInfos {
	
	//交易日期
	private String loanDate;
			
	//主合同编号
	private String mastContno;
		
	//还款日 YYYYMMDD
	private String repayDate;
	
	//借据金额
	private double loanAmt;
		
	//未还清本金
	private double amtBal;
			
	//欠息
	private double interestAmtBal;
	
	//未还清正常利息
	private double norInterest;
	
	//借据编号
	private String debetNo;
	
	//订单号
	private String orderId;
	
	//证件类型(1-身份证)
	private String idType;
	
	//借据状态
	private String lnciStatus;
	
	//证件号码
	private String id;
	
	//借款申请号
	private String debetId;

	public String getLoanDate() {
		return loanDate;
	}

	public void setLoanDate(String loanDate) {
		this.loanDate = loanDate;
	}

	public String getMastContno() {
		return mastContno;
	}

	public void setMastContno(String mastContno) {
		this.mastContno = mastContno;
	}

	/**
	 * Stored as a plain string; nothing here enforces the eight-digit form, so any text passes
	 * through.
	 */
	public String getRepayDate() {
		return repayDate;
	}

	public void setRepayDate(String repayDate) {
		this.repayDate = repayDate;
	}

	/**
	 * Amounts are doubles, so an unset amount reads as 0.0 rather than null and cannot be told
	 * apart from a real zero.
	 */
	public double getLoanAmt() {
		return loanAmt;
	}

	public void setLoanAmt(double loanAmt) {
		this.loanAmt = loanAmt;
	}

	public double getAmtBal() {
		return amtBal;
	}

	public void setAmtBal(double amtBal) {
		this.amtBal = amtBal;
	}

	public double getInterestAmtBal() {
		return interestAmtBal;
	}

	public void setInterestAmtBal(double interestAmtBal) {
		this.interestAmtBal = interestAmtBal;
	}

	public double getNorInterest() {
		return norInterest;
	}

	public void setNorInterest(double norInterest) {
		this.norInterest = norInterest;
	}

	public String getDebetNo() {
		return debetNo;
	}

	public void setDebetNo(String debetNo) {
		this.debetNo = debetNo;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getIdType() {
		return idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}

	/**
	 * The status is kept as given; no set of allowed codes is checked here.
	 */
	public String getLnciStatus() {
		return lnciStatus;
	}

	public void setLnciStatus(String lnciStatus) {
		this.lnciStatus = lnciStatus;
	}

	/**
	 * String fields stay null until their setter runs.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDebetId() {
		return debetId;
	}

	public void setDebetId(String debetId) {
		this.debetId = debetId;
	}

	
}
