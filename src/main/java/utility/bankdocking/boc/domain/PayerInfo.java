/*
 * Holds the payer block read from the fractn node of one b2e0035-rs record. ElementResolve fills
 * it through the setters and attaches it to a TradeInfoResponseDetail. Each getter returns an
 * empty string in place of any value Tool.isNotNull rejects.
 */
package utility.bankdocking.boc.domain;

import utility.bankdocking.boc.tool.Tool;

/**
 * payerinfo节点
 */
public class PayerInfo {
	
	//外部参考号
	private String outref;
	
	//付款行号
	private String ibknum;
	
	//付款行名
	private String ibkname;
	
	//付款账号
	private String actacn;
	
	//付款账户名称
	private String acntname;
	
	/**
	 * The same pattern repeats in every getter below. The field keeps exactly what the setter
	 * stored, and the empty-string fallback is applied only when the value is read.
	 */
	public String getOutref() {
		if(Tool.isNotNull(outref)){
			return outref;
		}else{
			return "";
		}
	}

	public void setOutref(String outref) {
		this.outref = outref;
	}

	public String getIbknum() {
		if(Tool.isNotNull(ibknum)){
			return ibknum;
		}else{
			return "";
		}
	}

	public void setIbknum(String ibknum) {
		this.ibknum = ibknum;
	}

	public String getIbkname() {
		if(Tool.isNotNull(ibkname)){
			return ibkname;
		}else{
			return "";
		}
	}

	public void setIbkname(String ibkname) {
		this.ibkname = ibkname;
	}

	public String getActacn() {
		if(Tool.isNotNull(actacn)){
			return actacn;
		}else{
			return "";
		}
	}

	public void setActacn(String actacn) {
		this.actacn = actacn;
	}

	public String getAcntname() {
		if(Tool.isNotNull(acntname)){
			return acntname;
		}else{
			return "";
		}
	}

	public void setAcntname(String acntname) {
		this.acntname = acntname;
	}

}
