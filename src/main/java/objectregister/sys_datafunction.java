/*
 * Describes one table to the YosObject contract. It supplies a comment string, a unique key named
 * sys_datafunctionid, and a column list that holds only the datakey varchar entry.
 */
package objectregister;

import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

/**
 * 系统函数注册表
 */
public class sys_datafunction implements YosObject{
    public sys_datafunction() {
    }
    @Override
    public String table_comment() {
        return "系统函数注册表";
    }
    @Override
    public UniqueCol uniquecolumn() {
        return new UniqueCol("sys_datafunctionid","数据ID");
    }
    @Override
    public ArrayList<YosObjectCol> table_cols() {
        // The list is built anew on each call, so a caller that edits the returned list does not
        // change what the next call returns.
        ArrayList<YosObjectCol> table_cols = new ArrayList<>();
        table_cols.add(new VarcharCol("datakey","datakey",100));
        return table_cols;
    }
}
