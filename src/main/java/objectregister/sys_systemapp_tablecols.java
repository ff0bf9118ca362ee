/*
 * Registers one table schema through the YosObject contract, giving a table comment, a unique key
 * column named tablecolid, and the list of further columns.
 */
package objectregister;

import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

public class sys_systemapp_tablecols implements YosObject {

	@Override
	public String table_comment() {
		return "系统应用表格栏位设置表";
	}

	@Override
	public UniqueCol uniquecolumn() {
		return new UniqueCol("tablecolid", "数据ID");
	}

	@Override
	public ArrayList<YosObjectCol> table_cols() {
		ArrayList<YosObjectCol> cols = new ArrayList<YosObjectCol>();
		// The varchar takes 20 and the extra argument "left" after its name and two labels.
		cols.add(new VarcharCol("align", "对齐方式", "对齐方式", 20,"left"));
		cols.add(new LongTextCol("script", "执行脚本"));
		return cols;
	}

}
