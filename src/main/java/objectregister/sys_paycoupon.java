/*
 * Describes the coupon table through the YosObject contract, with sys_paycouponid as its unique
 * key. A coupon can carry a money amount, an account count and a day count, and the type column's
 * description names those three kinds. Several id columns share their names with the unique keys
 * of other tables in this package, such as sys_payorderid.
 */
package objectregister;

import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

/**
 * 账号付款优惠券
 */
public final class sys_paycoupon implements YosObject{
    @Override
    public String table_comment() {
        return "账号付款优惠券";
    }

    @Override
    public UniqueCol uniquecolumn() {
        return new UniqueCol("sys_paycouponid","数据ID");
    }

    @Override
    public ArrayList<YosObjectCol> table_cols() {
        ArrayList<YosObjectCol> table_cols=new ArrayList<>();
        table_cols.add(new DecimalCol("amount","抵扣金额","抵扣金额",16,2,true,false,0));
        table_cols.add(new DateCol("enddate","优惠券截止日期","优惠券截止日期",false,false,"",0));

        table_cols.add(new BigIntCol("changeuserid","修改人账号ID","修改人账号ID",false,false,false,0));
        // The name matches the unique key returned by sys_payorder, and the same column name
        // appears in sys_paycoupon_log and sys_payorderitems.
        table_cols.add(new BigIntCol("sys_payorderid","账号付费订单ID","账号付费订单ID",true,false,false,0));
        table_cols.add(new IntCol("accountqty","赠送账号数","赠送账号数",true,false,false,0L,0));
        table_cols.add(new VarcharCol("siteid","站点ID","站点ID",50,false,false,false,"",0));
        table_cols.add(new DateTimeCol("createdate","创建时间","创建时间",false,false,"",0));
        table_cols.add(new IntCol("days","赠送天数","赠送天数",true,false,false,0L,0));
        // The description lists account, amount and duration as the coupon kinds, and the string
        // argument passed here is the amount kind.
        table_cols.add(new VarcharCol("type","优惠类型","优惠类型：账号、金额、时效",50,false,false,false,"金额",0));

        // These two id columns also appear, under the same names, in sys_payorderitems.
        table_cols.add(new BigIntCol("sys_enterpriseid","合作企业档案ID","合作企业档案ID",false,false,false,0));
        table_cols.add(new BigIntCol("sa_agentsid","经销商ID","经销商ID",false,false,false,0));
        return table_cols;
    }
}
