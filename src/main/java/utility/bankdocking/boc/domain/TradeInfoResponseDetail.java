/*
 * Carries one transaction record of a b2e0035-rs response, built by ElementResolve.elementResolve,
 * which sets a field only when its element text passes Tool.isNotNull. The String fields are read
 * through getters that return an empty string for any value Tool.isNotNull rejects. The six amount
 * fields are plain doubles returned as stored, and the payer block is a nested PayerInfo returned
 * as is. Nothing is validated or derived here; the object only stores what the parser or a caller
 * sets.
 */
package utility.bankdocking.boc.domain;

import utility.bankdocking.boc.tool.Tool;

/**
 * The amount fields are primitive doubles that default to 0.0, so an amount the response omits
 * cannot be told apart from a real zero. Dates, times and the exchange rate stay as unparsed text.
 */
public class TradeInfoResponseDetail {
	//付款人信息
	private PayerInfo payerInfo;
	
	//行号
	private String mactibkn;
	
	//账号
	private String mactacn;
	
	//账户名称
	private String mactname;
	
	//开户行
	private String mactbank;
		
	//流水号
	private String vchnum;
	
	//交易代码
	private String transid;
	
	//产品代码
	private String insid;
	
	//交易日期
	private String txndate;
	
	//交易时间
	private String txntime;

	//本笔金额
	private double txnamt;
	
	//账面余额
	private double acctbal;
	
	//可用余额
	private double avlbal;
	
	//冻结金额
	private double frzamt;
	
	//透支金额
	private double overdramt;
	
	//可用透支金额
	private double avloverdramt;
	
	//摘要
	private String useinfo;
	
	//备注
	private String furinfo;
	
	//交易类型（借贷方）
	private String transtype;
	
	//货币代码
	private String trncur;
	
	//是否第三方
	private String direction;
	
	//凭证类型
	private String vouchtp;
	
	//凭证号
	private String vouchnum;
	
	//汇率
	private String fxrate;
	
	//内容介绍（一次性专户信息）
	private String interinfo;
	
	//备用子节点：渠道标志 channelflg
	private String channelflg;
	
	//备用子节点：报文流水号 commnum
	private String commnum;
	
	//备用子节点：保留字段1 reserve1
	private String reserve1;
	
	//备用子节点：保留字段2 reserve2
	private String reserve2;
	
	//备用子节点：保留字段3 reserve3
	private String reserve3;

	/**
	 * Unlike the String getters, this returns the field with no fallback, so it is null on an
	 * instance whose setPayerInfo was never called.
	 */
	public PayerInfo getPayerInfo() {
		return payerInfo;
	}

	public void setPayerInfo(PayerInfo payerInfo) {
		this.payerInfo = payerInfo;
	}

	/**
	 * Returns the stored value when Tool.isNotNull accepts it and an empty string otherwise. Every
	 * String getter in this class repeats this check.
	 */
	public String getMactibkn() {
		if(Tool.isNotNull(mactibkn)){
			return mactibkn;
		}else{
			return "";
		}
	}

	/**
	 * Stores the argument unchanged. Filtering happens only in the getter, so the field may hold a
	 * value that the getter hides.
	 */
	public void setMactibkn(String mactibkn) {
		this.mactibkn = mactibkn;
	}

	public String getMactacn() {
		if(Tool.isNotNull(mactacn)){
			return mactacn;
		}else{
			return "";
		}
	}

	public void setMactacn(String mactacn) {
		this.mactacn = mactacn;
	}

	public String getMactname() {
		if(Tool.isNotNull(mactname)){
			return mactname;
		}else{
			return "";
		}
	}

	public void setMactname(String mactname) {
		this.mactname = mactname;
	}

	public String getMactbank() {
		if(Tool.isNotNull(mactbank)){
			return mactbank;
		}else{
			return "";
		}
	}

	public void setMactbank(String mactbank) {
		this.mactbank = mactbank;
	}

	/**
	 * ElementResolve prints this value once for every parsed record, after all of that record's
	 * fields are set.
	 */
	public String getVchnum() {
		if(Tool.isNotNull(vchnum)){
			return vchnum;
		}else{
			return "";
		}
	}

	public void setVchnum(String vchnum) {
		this.vchnum = vchnum;
	}

	public String getTransid() {
		if(Tool.isNotNull(transid)){
			return transid;
		}else{
			return "";
		}
	}

	public void setTransid(String transid) {
		this.transid = transid;
	}

	public String getInsid() {
		if(Tool.isNotNull(insid)){
			return insid;
		}else{
			return "";
		}
	}

	public void setInsid(String insid) {
		this.insid = insid;
	}

	/**
	 * The date is returned as the raw response text; no format is checked or parsed here, and the
	 * same holds for the time.
	 */
	public String getTxndate() {
		if(Tool.isNotNull(txndate)){
			return txndate;
		}else{
			return "";
		}
	}

	public void setTxndate(String txndate) {
		this.txndate = txndate;
	}

	public String getTxntime() {
		if(Tool.isNotNull(txntime)){
			return txntime;
		}else{
			return "";
		}
	}

	public void setTxntime(String txntime) {
		this.txntime = txntime;
	}

	/**
	 * Returns the stored double directly. ElementResolve sets it with Double.parseDouble, so the
	 * text "1500.25" reads back as 1500.25, and an absent element leaves 0.0.
	 */
	public double getTxnamt() {
		return txnamt;
	}

	public void setTxnamt(double txnamt) {
		this.txnamt = txnamt;
	}

	public double getAcctbal() {
		return acctbal;
	}

	public void setAcctbal(double acctbal) {
		this.acctbal = acctbal;
	}

	public double getAvlbal() {
		return avlbal;
	}

	public void setAvlbal(double avlbal) {
		this.avlbal = avlbal;
	}

	public double getFrzamt() {
		return frzamt;
	}

	public void setFrzamt(double frzamt) {
		this.frzamt = frzamt;
	}

	public double getOverdramt() {
		return overdramt;
	}

	public void setOverdramt(double overdramt) {
		this.overdramt = overdramt;
	}

	public double getAvloverdramt() {
		return avloverdramt;
	}

	public void setAvloverdramt(double avloverdramt) {
		this.avloverdramt = avloverdramt;
	}

	public String getUseinfo() {
		if(Tool.isNotNull(useinfo)){
			return useinfo;
		}else{
			return "";
		}
	}

	public void setUseinfo(String useinfo) {
		this.useinfo = useinfo;
	}

	public String getFurinfo() {
		if(Tool.isNotNull(furinfo)){
			return furinfo;
		}else{
			return "";
		}
	}

	public void setFurinfo(String furinfo) {
		this.furinfo = furinfo;
	}

	public String getTranstype() {
		if(Tool.isNotNull(transtype)){
			return transtype;
		}else{
			return "";
		}
	}

	public void setTranstype(String transtype) {
		this.transtype = transtype;
	}

	public String getTrncur() {
		if(Tool.isNotNull(trncur)){
			return trncur;
		}else{
			return "";
		}
	}

	public void setTrncur(String trncur) {
		this.trncur = trncur;
	}

	public String getDirection() {
		if(Tool.isNotNull(direction)){
			return direction;
		}else{
			return "";
		}
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getVouchtp() {
		if(Tool.isNotNull(vouchtp)){
			return vouchtp;
		}else{
			return "";
		}
	}

	public void setVouchtp(String vouchtp) {
		this.vouchtp = vouchtp;
	}

	public String getVouchnum() {
		if(Tool.isNotNull(vouchnum)){
			return vouchnum;
		}else{
			return "";
		}
	}

	public void setVouchnum(String vouchnum) {
		this.vouchnum = vouchnum;
	}

	/**
	 * The rate is kept as text, unlike the amounts, so no numeric conversion can fail here; a
	 * caller that needs a number must parse it itself.
	 */
	public String getFxrate() {
		if(Tool.isNotNull(fxrate)){
			return fxrate;
		}else{
			return "";
		}
	}

	public void setFxrate(String fxrate) {
		this.fxrate = fxrate;
	}

	public String getInterinfo() {
		if(Tool.isNotNull(interinfo)){
			return interinfo;
		}else{
			return "";
		}
	}

	public void setInterinfo(String interinfo) {
		this.interinfo = interinfo;
	}

	/**
	 * This field and the four after it come from elements that a record may lack. In that case
	 * ElementResolve never calls the setter, and the field stays at its default of null.
	 */
	public String getChannelflg() {
		if(Tool.isNotNull(channelflg)){
			return channelflg;
		}else{
			return "";
		}
	}

	public void setChannelflg(String channelflg) {
		this.channelflg = channelflg;
	}

	public String getCommnum() {
		if(Tool.isNotNull(commnum)){
			return commnum;
		}else{
			return "";
		}
	}

	public void setCommnum(String commnum) {
		this.commnum = commnum;
	}

	public String getReserve1() {
		if(Tool.isNotNull(reserve1)){
			return reserve1;
		}else{
			return "";
		}
	}

	public void setReserve1(String reserve1) {
		this.reserve1 = reserve1;
	}

	public String getReserve2() {
		if(Tool.isNotNull(reserve2)){
			return reserve2;
		}else{
			return "";
		}
	}

	public void setReserve2(String reserve2) {
		this.reserve2 = reserve2;
	}

	public String getReserve3() {
		if(Tool.isNotNull(reserve3)){
			return reserve3;
		}else{
			return "";
		}
	}

	/**
	 * Like the other setters, this accepts null or any other value without checking it.
	 */
	public void setReserve3(String reserve3) {
		this.reserve3 = reserve3;
	}
	
}
