/*
 * Registers one table schema through YosObject: a comment, the unique key sys_usertrialperiodid,
 * and four columns for a period.
 */
package objectregister;

import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

public class sys_usertrialperiod implements YosObject {

	@Override
	public String table_comment() {
		return "账号系统试用时间记录表";
	}

	@Override
	public UniqueCol uniquecolumn() {
		return new UniqueCol("sys_usertrialperiodid", "数据ID");
	}

	@Override
	public ArrayList<YosObjectCol> table_cols() {
		ArrayList<YosObjectCol> cols = new ArrayList<>();
		// The period is held as two separate date columns, linked to an account by the numeric
		// userid and to a site by the text siteid of width 50.
		cols.add(new DateCol("begdate", "开始日期"));
		cols.add(new DateCol("enddate", "结束日期"));
		cols.add(new BigIntCol("userid", "用户id"));
		cols.add(new VarcharCol("siteid", "站点ID", "站点ID", 50));
		return cols;
	}

}
