/*
 * Describes the table of payment rules for each site and system version through the YosObject
 * contract, with sys_site_paymentrulesid as its key. The column descriptions split the required
 * fields by payment scope: the price is required per subject, and the user type and pricing rules
 * are required per account.
 */
package objectregister;

import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

/**
 * 站点系统版本付费规则表
 */
public final class sys_site_paymentrules implements YosObject{
    @Override
    public String table_comment() {
        return "站点系统版本付费规则表";
    }

    @Override
    public UniqueCol uniquecolumn() {
        return new UniqueCol("sys_site_paymentrulesid","数据ID");
    }

    @Override
    public ArrayList<YosObjectCol> table_cols() {
        ArrayList<YosObjectCol> table_cols=new ArrayList<>();


        // The licence period is an IntCol, and the long argument passed here is 12L.
        table_cols.add(new IntCol("licenseperiod","许可证有效期","许可证有效期",false,false,false,12L,0));
        // The name matches the unique key of sys_site_systempartition.
        table_cols.add(new BigIntCol("sys_site_systempartitionid","系统版本ID","系统版本ID",false,false,false,0));

        table_cols.add(new DecimalCol("price","定价","定价，按主体付费时必填",16,2,true,false,0));
        table_cols.add(new VarcharCol("siteid","站点ID","站点ID",50,false,false,false,"",0));
        table_cols.add(new IntCol("usertype","用户类型","用户类型，按账号付费时必填",true,false,false,0));
        // This entry uses the short LongTextCol form, which takes only a name, a label and a
        // description.
        table_cols.add(new LongTextCol("paymentrules","定价规则","定价规则,按账号付费时必填"));
        return table_cols;
    }
}
