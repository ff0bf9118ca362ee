/*
 * Describes the API request error log through the YosObject contract, with sys_requesterrlogid as
 * its key. It uses the short constructors only: a name and a label, plus a length for varchar
 * entries. Columns hold the message, a JSON stack trace and request, the user, site and time, and
 * the system app id.
 */
package objectregister;

import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

/**
 * 请求错误日志
 */
public class sys_requesterrlog  implements YosObject{
    public sys_requesterrlog() {
    }

    @Override
    public String table_comment() {
        return "接口请求错误日志";
    }

    @Override
    public UniqueCol uniquecolumn() {
        return new UniqueCol("sys_requesterrlogid","数据ID");
    }

    @Override
    public ArrayList<YosObjectCol> table_cols() {
        ArrayList<YosObjectCol> table_cols = new ArrayList<>();
        // The short VarcharCol form takes a name, a label and a length, here 50.
        table_cols.add(new VarcharCol("apiid", "apiid", 50));
        table_cols.add(new TextCol("title", "title"));
        table_cols.add(new TextCol("classname", "classname"));
        table_cols.add(new VarcharCol("method", "method", 200));

        table_cols.add(new LongTextCol("message", "message"));
        // The stack trace and the request are both declared as JsonCol entries.
        table_cols.add(new JsonCol("stacktrace", "stacktrace"));
        table_cols.add(new JsonCol("request", "request"));
        table_cols.add(new BigIntCol("userid", "userid"));
        table_cols.add(new VarcharCol("siteid", "siteid", 50));
        table_cols.add(new DateTimeCol("createdate", "createdate"));
        // The name matches the unique key returned by sys_systemapp.
        table_cols.add(new BigIntCol("systemappid", "systemappid"));
        return table_cols;
    }
}
