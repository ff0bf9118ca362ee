/*
 * Describes the data warning table through the YosObject contract. It supplies a comment, the
 * sys_datawarnid key and eight column entries. Each entry's third argument is a descriptive text,
 * and for type and level that text lists the allowed values.
 */
package objectregister;

import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

/**
 * 数据预警
 */
public final class sys_datawarn implements YosObject{
    @Override
    public String table_comment() {
        return "数据预警";
    }

    @Override
    public UniqueCol uniquecolumn() {
        return new UniqueCol("sys_datawarnid","数据ID");
    }

    @Override
    public ArrayList<YosObjectCol> table_cols() {
        ArrayList<YosObjectCol> table_cols=new ArrayList<>();
        table_cols.add(new VarcharCol("datakey","datakey","datakey",100,true,false,false,"",1));
        table_cols.add(new LongTextCol("sqlstr","sql语句","sql语句",true,false,"",3));
        table_cols.add(new VarcharCol("title","名称","名称",50,true,false,false,"",3));
        // The description gives the two allowed values, error and normal, and the string argument
        // passed here is "normal", one of those two.
        table_cols.add(new VarcharCol("type","类型","error，normal",50,true,false,false,"normal",3));
        table_cols.add(new VarcharCol("remarks","说明","说明",500,true,false,false,"",3));
        table_cols.add(new SmallIntCol("isused","是否启用","是否启用",false,false,false,0L,3));
        // The description numbers the levels 1 to 3, and the long argument passed here is 3L,
        // which the description labels as ordinary.
        table_cols.add(new IntCol("level","异常等级","1紧急、2重要、3一般",false,false,false,3L,3));
        table_cols.add(new SmallIntCol("displayedonhomepage","是否在首页展示","是否在首页展示",false,false,false,1L,3));
        return  table_cols;
    }
}
