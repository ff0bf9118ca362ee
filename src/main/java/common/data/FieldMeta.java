/*
 * Holds metadata for one column of a query result: source table, column name and label, table
 * alias, numeric precision and scale, and the Java type of its values. Rows keeps these in its
 * fieldMetaMap; only the alias and the type have getters, the rest have setters only.
 */
package common.data;

/**
 * <b>查询字段信息</b>
 */
public class FieldMeta {
	private String table_name;
	private String column_name;
	private String column_label;
	private String table_alias;
	private int precision;
	private int scale;
	private Class fieldtype;

	public void setTable_name(String table_name) {
		this.table_name = table_name;
	}

	public void setColumn_name(String column_name) {
		this.column_name = column_name;
	}

	public void setColumn_label(String column_label) {
		this.column_label = column_label;
	}

	public String getTable_alias() {
		return table_alias;
	}

	public void setTable_alias(String table_alias) {
		this.table_alias = table_alias;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public Class getFieldtype() {
		return fieldtype;
	}

	public void setFieldtype(Class fieldtype) {
		this.fieldtype = fieldtype;
	}
}
