/*
 * Registers one table schema through YosObject: a comment, the unique key sys_viewid, and columns
 * for a name, description and two timestamps.
 */
package objectregister;

import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

public class sys_view implements YosObject {

	@Override
	public String table_comment() {
		return "视图表";
	}

	@Override
	public UniqueCol uniquecolumn() {
		return new UniqueCol("sys_viewid","视图ID");
	}

	@Override
	public ArrayList<YosObjectCol> table_cols() {
		ArrayList<YosObjectCol> cols = new ArrayList<YosObjectCol>();
		// This three-argument VarcharCol form passes name, label and width, here 30 and 200.
		cols.add(new VarcharCol("view_name","视图名称",30));
		cols.add(new VarcharCol("view_comment","视图描述",200));
		cols.add(new DateTimeCol("createdate","创建时间"));
		cols.add(new DateTimeCol("changedate","修改时间"));

		return cols;
	}
}
