/*
 * Describes the role table through the YosObject contract. Its one extra column, ispublic, is a
 * small integer whose description says a public role can be chosen by other sites.
 */
package objectregister;

import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

/**
 * 用户角色表
 */
public class sys_role implements YosObject{
    public sys_role() {
    }

    @Override
    public String table_comment() {
        return "用户角色表";
    }

    @Override
    public UniqueCol uniquecolumn() {
        // The key is named roleid, not sys_roleid like the sys_ keys of the other tables here.
        return new UniqueCol("roleid","角色id");
    }

    @Override
    public ArrayList<YosObjectCol> table_cols() {
        ArrayList<YosObjectCol> table_cols = new ArrayList<>();
        table_cols.add(new SmallIntCol("ispublic", "是否公共角色","公共角色可被其他站点选择使用",0L));
        return table_cols;
    }
}
