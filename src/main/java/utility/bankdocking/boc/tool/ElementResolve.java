/*
 * Converts a parsed dom4j response into TradeInfoResponseDetail objects. Each direct b2e0035-rs
 * child of the given root becomes one object, filled field by field from its child elements, and
 * its fractn child becomes the nested PayerInfo. A value is set only when Tool.isNotNull accepts
 * the element text, so skipped fields keep their defaults. Amount elements are parsed to doubles,
 * and all others are copied as text. Records come back in document order, and each one's vchnum is
 * printed to standard output as the record is added.
 */
package utility.bankdocking.boc.tool;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import utility.bankdocking.boc.domain.PayerInfo;
import utility.bankdocking.boc.domain.TradeInfoResponseDetail;

public class ElementResolve {
	
	/**
	 * The unchecked suppression covers assigning the raw List returned by dom4j's elements to
	 * List<Element>. When the root has no b2e0035-rs children, an empty list is returned.
	 */
	@SuppressWarnings("unchecked")
	public static List<TradeInfoResponseDetail> elementResolve(Element elementRoot){
		List<TradeInfoResponseDetail> list = new ArrayList<TradeInfoResponseDetail>();
		// elements matches direct children by name only, so records nested deeper in the tree are
		// not found.
		List<Element> rs = elementRoot.elements("b2e0035-rs");
		for(Element rdnode : rs){
			TradeInfoResponseDetail tradeInfoResponseDetail = new TradeInfoResponseDetail();
			//流水号
			String vchnum = rdnode.elementText("vchnum");
			if(Tool.isNotNull(vchnum)){
				tradeInfoResponseDetail.setVchnum(vchnum);
			}
			//交易代码
			String transid = rdnode.elementText("transid");
			if(Tool.isNotNull(transid)){
				tradeInfoResponseDetail.setTransid(transid);
			}
			//产品代码
			String insid = rdnode.elementText("insid");
			if(Tool.isNotNull(insid)){
				tradeInfoResponseDetail.setInsid(insid);
			}
			//交易日期
			String txndate = rdnode.elementText("txndate");
			if(Tool.isNotNull(txndate)){
				tradeInfoResponseDetail.setTxndate(txndate);
			}
			//交易时间
			String txntime = rdnode.elementText("txntime");
			if(Tool.isNotNull(txntime)){
				tradeInfoResponseDetail.setTxntime(txntime);
			}
			//本笔金额
			String txnamt = rdnode.elementText("txnamt");
			if(Tool.isNotNull(txnamt)){
				tradeInfoResponseDetail.setTxnamt(Double.parseDouble(txnamt));
			}
			//账面余额
			String acctbal = rdnode.elementText("acctbal");
			if(Tool.isNotNull(acctbal)){
				tradeInfoResponseDetail.setAcctbal(Double.parseDouble(acctbal));
			}
			//可用余额
			String avlbal = rdnode.elementText("avlbal");
			if(Tool.isNotNull(avlbal)){
				tradeInfoResponseDetail.setAvlbal(Double.parseDouble(avlbal));
			}
			//冻结金额
			String frzamt = rdnode.elementText("frzamt");
			if(Tool.isNotNull(frzamt)){
				tradeInfoResponseDetail.setFrzamt(Double.parseDouble(frzamt));
			}
			//透支金额
			String overdramt = rdnode.elementText("overdramt");
			if(Tool.isNotNull(overdramt)){
				tradeInfoResponseDetail.setOverdramt(Double.parseDouble(overdramt));
			}
			//可用透支金额
			String avloverdramt = rdnode.elementText("avloverdramt");
			if(Tool.isNotNull(avloverdramt)){
				tradeInfoResponseDetail.setAvloverdramt(Double.parseDouble(avloverdramt));
			}
			//货币代码
			String trncur = rdnode.elementText("trncur");
			if(Tool.isNotNull(trncur)){
				tradeInfoResponseDetail.setTrncur(trncur);
			}
			//交易类型（借贷方）
			String transtype = rdnode.elementText("transtype");
			if(Tool.isNotNull(transtype)){
				tradeInfoResponseDetail.setTranstype(transtype);
			}
			//摘要
			String useinfo = rdnode.elementText("useinfo");
			if(Tool.isNotNull(useinfo)){
				tradeInfoResponseDetail.setUseinfo(useinfo);
			}
			//备注
			String furinfo = rdnode.elementText("furinfo");
			if(Tool.isNotNull(furinfo)){
				tradeInfoResponseDetail.setFurinfo(furinfo);
			}
			//是否第三方
			String direction = rdnode.elementText("direction");
			if(Tool.isNotNull(direction)){
				tradeInfoResponseDetail.setDirection(direction);
			}
			//凭证类型
			String vouchtp = rdnode.elementText("vouchtp");
			if(Tool.isNotNull(vouchtp)){
				tradeInfoResponseDetail.setVouchtp(vouchtp);
			}
			//凭证号
			String vouchnum = rdnode.elementText("vouchnum");
			if(Tool.isNotNull(vouchnum)){
				tradeInfoResponseDetail.setVouchnum(vouchnum);
			}
			//汇率
			String fxrate = rdnode.elementText("fxrate");
			if(Tool.isNotNull(fxrate)){
				tradeInfoResponseDetail.setFxrate(fxrate);
			}
			//一次性专户信息
			String interinfo = rdnode.elementText("interinfo");
			 if(Tool.isNotNull(interinfo)){
				 tradeInfoResponseDetail.setInterinfo(interinfo);
			 }
			//channelflg[0..1]
			 String channelflg = rdnode.elementText("channelflg");
			 if(Tool.isNotNull(channelflg)){
				 tradeInfoResponseDetail.setChannelflg(channelflg);
			 }
			//commnum[0..1]
			 String commnum = rdnode.elementText("commnum");
			 if(Tool.isNotNull(commnum)){
				 tradeInfoResponseDetail.setCommnum(commnum);
			 }
			//保留字段1 reserve1[0..1]
			 String reserve1 = rdnode.elementText("reserve1");
			 if(Tool.isNotNull(reserve1)){
				 tradeInfoResponseDetail.setReserve1(reserve1);
			 }
			//保留字段2 reserve2[0..1]
			 String reserve2 = rdnode.elementText("reserve2");
			 if(Tool.isNotNull(reserve2)){
				 tradeInfoResponseDetail.setReserve2(reserve2);
			 }
			//保留字段3 reserve3[0..1]
			 String reserve3 = rdnode.elementText("reserve3");
			 if(Tool.isNotNull(reserve3)){
				 tradeInfoResponseDetail.setReserve3(reserve3);
			 }
			 //付款人票据信息
			 Element fractn = rdnode.element("fractn");
			 // A PayerInfo is created and attached for every record, even when none of its five
			 // elements pass the check, so getPayerInfo on a parsed record is never null.
			 PayerInfo payerInfo = new PayerInfo();
			 String ibknum = fractn.elementText("ibknum");
			 if(Tool.isNotNull(ibknum)){
				 payerInfo.setIbknum(ibknum);
			 }
			 String ibkname = fractn.elementText("ibkname");
			 if(Tool.isNotNull(ibkname)){
				 payerInfo.setIbkname(ibkname);
			 }
			 String actacn = fractn.elementText("actacn");
			 if(Tool.isNotNull(actacn)){
				 payerInfo.setActacn(actacn);
			 }
			 String acntname = fractn.elementText("acntname");
			 if(Tool.isNotNull(acntname)){
				 payerInfo.setAcntname(acntname);
			 }
			//外部参考号 outref[0..1]
			 String outref = fractn.elementText("outref");
			 if(Tool.isNotNull(outref)){
				 payerInfo.setOutref(outref);
			 }
			 tradeInfoResponseDetail.setPayerInfo(payerInfo);
			 // Writes one line per record to standard output through the getter, so a vchnum that
			 // Tool.isNotNull rejects prints as an empty string after the label.
			 System.out.println("流水号："+tradeInfoResponseDetail.getVchnum());
			 list.add(tradeInfoResponseDetail);
		}
		// The list is created anew on each call and holds one entry per b2e0035-rs node, in the
		// order the nodes appear.
		return list;
	}
}
