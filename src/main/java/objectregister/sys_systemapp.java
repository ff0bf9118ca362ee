/*
 * Describes the system app table through the YosObject contract. Its key is systemappid, and its
 * one extra column, istask, is a small integer that marks task management.
 */
package objectregister;

import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

/**
 * 系统应用注册表
 */
public class sys_systemapp implements YosObject{
    public sys_systemapp() {
    }

    @Override
    public String table_comment() {
        return "系统应用注册表";
    }

    @Override
    public UniqueCol uniquecolumn() {
        // The systemappid key name also appears in sys_requesterrlog, and its plural names the
        // systemappids column of sys_site_systempartition.
        return new UniqueCol("systemappid","数据ID");
    }

    @Override
    public ArrayList<YosObjectCol> table_cols() {
        ArrayList<YosObjectCol> table_cols = new ArrayList<>();
        table_cols.add(new SmallIntCol("istask", "是否任务管理",0L));
        return table_cols;
    }
}
