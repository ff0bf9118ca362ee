/*
 * Describes the coupon usage log through the YosObject contract, with sys_paycoupon_logid as its
 * key. Each column entry is a name, a label, a description and further arguments. Its id columns
 * repeat the key names of sys_paycoupon, sys_payorder and sys_payorderitems, so one log entry can
 * be matched to a coupon, an order and an order line.
 */
package objectregister;

import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

/**
 * 优惠券使用记录
 */
public final class sys_paycoupon_log implements YosObject{
    @Override
    public String table_comment() {
        return "优惠券使用记录";
    }

    @Override
    public UniqueCol uniquecolumn() {
        return new UniqueCol("sys_paycoupon_logid","数据ID");
    }

    @Override
    public ArrayList<YosObjectCol> table_cols() {
        ArrayList<YosObjectCol> table_cols=new ArrayList<>();
        table_cols.add(new VarcharCol("createby","创建人","创建人",50,false,false,false,"",0));
        // This column and the two below use the key names returned by sys_paycoupon, sys_payorder
        // and sys_payorderitems, in that order.
        table_cols.add(new BigIntCol("sys_paycouponid","账号付款优惠券ID","账号付款优惠券ID",false,false,false,0));
        table_cols.add(new BigIntCol("sys_payorderid","账号付费订单ID","账号付费订单ID",true,false,false,0));
        table_cols.add(new BigIntCol("sys_payorderitemsid","账号付费订单明细ID","账号付费订单明细ID",false,false,false,0));
        table_cols.add(new VarcharCol("siteid","站点ID","站点ID",50,false,false,false,"",0));
        table_cols.add(new DateTimeCol("createdate","创建时间","创建时间",false,false,"",0));

        // The validity flag is a SmallIntCol, and the long argument passed here is 0L.
        table_cols.add(new SmallIntCol("isvalid","是否有效的","是否有效的",false,false,false,0L,0));
        return  table_cols;
    }
}
