/*
 * Describes the order line table through the YosObject contract, with sys_payorderitemsid as its
 * key. Each line names its parent order by sys_payorderid, and it holds a validity date range, a
 * unit price, and the site, enterprise, agent and user it belongs to.
 */
package objectregister;

import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

/**
 * 账号付费订单明细
 */
public final class sys_payorderitems implements YosObject{
    @Override
    public String table_comment() {
        return "账号付费订单明细";
    }

    @Override
    public UniqueCol uniquecolumn() {
        return new UniqueCol("sys_payorderitemsid","数据ID");
    }

    @Override
    public ArrayList<YosObjectCol> table_cols() {
        ArrayList<YosObjectCol> table_cols=new ArrayList<>();


        // The end date is added before the start date, so in the returned list enddate comes
        // first.
        table_cols.add(new DateCol("enddate","到期日期","到期日期",true,false,"",0));
        table_cols.add(new DateCol("begdate","生效日期","生效日期",true,false,"",0));
        // The name matches the unique key of sys_payorder, which links each line to one order.
        table_cols.add(new BigIntCol("sys_payorderid","账号付费订单ID","账号付费订单ID",false,false,false,0));
        table_cols.add(new DecimalCol("price","单价","单价",16,2,true,false,0));
        table_cols.add(new VarcharCol("siteid","站点ID","站点ID",50,false,false,false,"",0));
        table_cols.add(new BigIntCol("sys_enterpriseid","合作企业档案ID","合作企业档案ID",false,false,false,0));
        table_cols.add(new BigIntCol("sa_agentsid","经销商ID","经销商ID",false,false,false,0));
        // The user id is a BigIntCol, the same type used for the other id columns here.
        table_cols.add(new BigIntCol("userid","用户id","用户id",false,false,false,0));

        return  table_cols;
    }
}
