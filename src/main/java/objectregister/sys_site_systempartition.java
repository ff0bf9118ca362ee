/*
 * Describes the system version table through the YosObject contract, with
 * sys_site_systempartitionid as its key. Each version has a name, a site and a systemappids text.
 * The systemappids description shows that text as a bracketed list of numbers.
 */
package objectregister;

import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

/**
 * 站点系统版本
 */
public final class sys_site_systempartition implements YosObject{
    @Override
    public String table_comment() {
        return "系统版本";
    }

    @Override
    public UniqueCol uniquecolumn() {
        return new UniqueCol("sys_site_systempartitionid","");
    }

    @Override
    public ArrayList<YosObjectCol> table_cols() {
        ArrayList<YosObjectCol> table_cols=new ArrayList<>();
        table_cols.add(new VarcharCol("partitionname","","版本名称",50,false,false,false,"",0));
        table_cols.add(new VarcharCol("siteid","","站点ID",50,false,false,false,"",0));
        // The description shows the value as a bracketed list, such as [1,2,3]. The column name is
        // the plural of the key sys_systemapp returns.
        table_cols.add(new LongTextCol("systemappids","应用范围","应用范围[1,2,3]"));
        return table_cols;
    }
}
