/*
 * Holds one column's definition as plain fields. The fields have package access, so the column
 * subclasses nested in YosObject, which share this package, assign them in their constructors.
 * Outside the package, the getters are the only way to read the fields, and colstatus is the only
 * field that can be changed after construction.
 */
package common.data.db.initialization.base;

/**
 * 字段定义
 */
public class YosObjectCol{
	/**
	 * These initial values apply whenever a subclass constructor leaves a field unset. The column
	 * is then varchar with precision and scale 0, nullable, non-unique, not logged, with an empty
	 * default and sequence 1.
	 */
	String column_name="";
	String column_title = "";
	String column_comment = "";
	YosObject.ColumnType column_type = YosObject.ColumnType.varchar;
	Integer numeric_precision = 0;
	Integer numeric_scale = 0;
	Boolean is_nullable = true;
	Boolean uniqued = false;
	Boolean savedatalog = false;
	String column_default = "";
	Integer sequence = 1;
	/**
	 * Every new column starts with status A. Only setColstatus changes it.
	 */
	YosObject.ChangeStatus colstatus = YosObject.ChangeStatus.A;
	public String getColumn_name() {
		return column_name;
	}
	public String getColumn_title() {
		return column_title;
	}
	public String getColumn_comment() {
		return column_comment;
	}
	public YosObject.ColumnType getColumn_type() {
		return column_type;
	}
	public Integer getNumeric_precision() {
		return numeric_precision;
	}
	public Integer getNumeric_scale() {
		return numeric_scale;
	}
	public Boolean getIs_nullable() {
		return is_nullable;
	}
	public Boolean getUniqued() {
		return uniqued;
	}
	public Boolean getSavedatalog() {
		return savedatalog;
	}
	public String getColumn_default() {
		return column_default;
	}
	public Integer getSequence() {
		return sequence;
	}
	public YosObject.ChangeStatus getColstatus() {
		return colstatus;
	}
	/**
	 * Replaces the change status with the value given. No check is made, so null is accepted.
	 */
	public void setColstatus(YosObject.ChangeStatus colstatus) {
		this.colstatus = colstatus;
	}

}
