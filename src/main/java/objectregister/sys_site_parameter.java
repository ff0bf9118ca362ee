/*
 * Describes the per-site settings table through the YosObject contract, with sys_site_parameterid
 * as its key. Its columns hold the payment switch, the payment scope, the trial period in months,
 * the payment notes and the days before expiry on which a reminder is sent.
 */
package objectregister;

import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

/**
 * 站点参数设置
 */
public class sys_site_parameter implements YosObject{

    @Override
    public String table_comment() {
        return "站点参数设置";
    }

    @Override
    public UniqueCol uniquecolumn() {
        return new UniqueCol("sys_site_parameterid","数据ID");
    }

    @Override
    public ArrayList<YosObjectCol> table_cols() {
        ArrayList<YosObjectCol> table_cols = new ArrayList<>();
        table_cols.add(new SmallIntCol("sys_payswitch", "系统付费开关",0L));
        // The long argument 1L matches code 1 in the description, which means per account. Code 2
        // means per subject.
        table_cols.add(new IntCol("sys_payincidence", "付费影响范围（付费类型）1，按账号，2按主体",1L));
        table_cols.add(new IntCol("sys_trialperiod", "系统试用时间（月份）",0L));
        table_cols.add(new VarcharCol("sys_payinstructions","付费说明",500));

        // The description says 0 means no reminder, and 0L is the long argument passed here.
        table_cols.add(new IntCol("sys_payremind", "到期提醒天数，0不提醒",0L));
        return table_cols;
    }
}
