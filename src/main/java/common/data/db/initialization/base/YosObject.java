/*
 * Describes a database table as Java objects. An implementing class supplies the table comment,
 * its unique key column and its list of columns through the three interface methods. The nested
 * classes are ready-made column definitions, one for each ColumnType value except that bigint also
 * has UniqueCol. Each constructor fills the package-private fields of YosObjectCol directly. Any
 * field a constructor does not assign keeps the default declared in YosObjectCol, so the shorter
 * constructors give nullable, non-unique columns with an empty default and sequence 1.
 */
package common.data.db.initialization.base;

import java.util.ArrayList;

/**
 * 数据表接口
 */
public interface YosObject{
	/**
	 * 字段类型
	 */
	enum ColumnType{varchar,decimal,integer,bigint,smallint,date,datetime,text,longtext,json};
	/**
	 * 改变状态
	 */
	enum ChangeStatus{A,C};
	/**
	 * 表注释
	 */
	String table_comment();
	/**
	 * 唯一字段
	 */
	UniqueCol uniquecolumn();
	/**
	 * 字段资料
	 */
	ArrayList<YosObjectCol> table_cols();
	
	/**
	 * 唯一的字段，通常为id
	 */
	class UniqueCol extends YosObjectCol{
		/**
		 * Only the name and comment come from the caller. The title is always "数据ID", the type is
		 * bigint with precision 19, and the column is marked unique and not nullable.
		 */
		public UniqueCol(String column_name,String column_comment) {
			this.column_name = column_name;
			this.column_title = "数据ID";
			this.column_comment = column_comment;
			this.column_type = ColumnType.bigint;
			this.numeric_precision = 19;
			this.uniqued = true;
			this.is_nullable = false;
			// The default is kept as the string "1", like every default in these classes. The
			// long-valued constructors elsewhere convert their numbers to this same text form.
			this.column_default = "1";
		}
	}

	/**
	 * Fixes the type to smallint with precision 5. The constructors differ only in which optional
	 * settings they override; savedatalog, uniqued and sequence keep their YosObjectCol defaults
	 * unless the seven- or eight-argument form is used.
	 */
	class SmallIntCol extends YosObjectCol{
		/**
		 * The comment is copied from the title. column_default stays "", is_nullable stays true,
		 * and sequence stays 1.
		 */
		public SmallIntCol(String column_name,String column_title) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_title;
			this.column_type = ColumnType.smallint;
			this.numeric_precision = 5;
		}
		/**
		 * The numeric default is stored as text through String.valueOf, so 0 becomes "0" and -1
		 * becomes "-1".
		 */
		public SmallIntCol(String column_name,String column_title,long column_default) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_title;
			this.column_type = ColumnType.smallint;
			this.numeric_precision = 5;
			this.column_default = String.valueOf(column_default);
		}
		public SmallIntCol(String column_name,String column_title,String column_comment,long column_default) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.smallint;
			this.numeric_precision = 5;
			this.column_default = String.valueOf(column_default);
		}
		/**
		 * The full form without a default leaves column_default as "". The caller sets
		 * nullability, uniqueness, data logging and ordering explicitly.
		 */
		public SmallIntCol(String column_name,String column_title,String column_comment,boolean is_nullable,boolean uniqued,boolean savedatalog,int sequence) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.smallint;
			this.numeric_precision = 5;
			this.is_nullable = is_nullable;
			this.uniqued = uniqued;
			this.savedatalog = savedatalog;
			this.sequence = sequence;
		}
		/**
		 * Same as the form above, but it also sets the default; passing 1 stores "1".
		 */
		public SmallIntCol(String column_name,String column_title,String column_comment,boolean is_nullable,boolean uniqued,boolean savedatalog,long column_default,int sequence) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.smallint;
			this.numeric_precision = 5;
			this.is_nullable = is_nullable;
			this.uniqued = uniqued;
			this.savedatalog = savedatalog;
			this.column_default = String.valueOf(column_default);
			this.sequence = sequence;
		}
	}
	
	/**
	 * Fixes the type to integer with precision 10. Otherwise it follows the same constructor
	 * pattern as SmallIntCol.
	 */
	class IntCol extends YosObjectCol{
		public IntCol(String column_name,String column_title) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_title;
			this.column_type = ColumnType.integer;
			this.numeric_precision = 10;
		}
		/**
		 * For example, a default of 100 is stored as "100".
		 */
		public IntCol(String column_name,String column_title,long column_default) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_title;
			this.column_type = ColumnType.integer;
			this.numeric_precision = 10;
			this.column_default = String.valueOf(column_default);
		}
		/**
		 * No default is given here, so column_default keeps its empty-string value.
		 */
		public IntCol(String column_name,String column_title,String column_comment,boolean is_nullable,boolean uniqued,boolean savedatalog,int sequence) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.integer;
			this.numeric_precision = 10;
			this.is_nullable = is_nullable;
			this.uniqued = uniqued;
			this.savedatalog = savedatalog;
			this.sequence = sequence;
		}
		public IntCol(String column_name,String column_title,String column_comment,boolean is_nullable,boolean uniqued,boolean savedatalog,long column_default,int sequence) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.integer;
			this.numeric_precision = 10;
			this.is_nullable = is_nullable;
			this.uniqued = uniqued;
			this.savedatalog = savedatalog;
			this.column_default = String.valueOf(column_default);
			this.sequence = sequence;
		}
	}
	
	/**
	 * Uses the same type and precision as UniqueCol, bigint with 19. Unlike UniqueCol, uniqued
	 * stays false and is_nullable stays true unless the full constructors pass other values.
	 */
	class BigIntCol extends YosObjectCol{
		public BigIntCol(String column_name,String column_title) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_title;
			this.column_type = ColumnType.bigint;
			this.numeric_precision = 19;
		}
		/**
		 * A default of 0 becomes "0".
		 */
		public BigIntCol(String column_name,String column_title,long column_default) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_title;
			this.column_type = ColumnType.bigint;
			this.numeric_precision = 19;
			this.column_default = String.valueOf(column_default);
		}
		public BigIntCol(String column_name,String column_title,String column_comment,boolean is_nullable,boolean uniqued,boolean savedatalog,int sequence) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.bigint;
			this.numeric_precision = 19;
			this.is_nullable = is_nullable;
			this.uniqued = uniqued;
			this.savedatalog = savedatalog;
			this.sequence = sequence;
		}
		public BigIntCol(String column_name,String column_title,String column_comment,boolean is_nullable,boolean uniqued,boolean savedatalog,long column_default,int sequence) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.bigint;
			this.numeric_precision = 19;
			this.is_nullable = is_nullable;
			this.uniqued = uniqued;
			this.savedatalog = savedatalog;
			this.column_default = String.valueOf(column_default);
			this.sequence = sequence;
		}
	}
	
	/**
	 * Precision and scale come from the caller. For example, 12 and 2 give a decimal of 12 digits,
	 * 2 of them after the point. No constructor takes a uniqued argument, so these columns are
	 * never marked unique.
	 */
	class DecimalCol extends YosObjectCol{
		public DecimalCol(String column_name,String column_title,int numeric_precision,int numeric_scale) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_title;
			this.column_type = ColumnType.decimal;
			this.numeric_precision = numeric_precision;
			this.numeric_scale = numeric_scale;
		}
		/**
		 * The default is a long, so only whole-number defaults can be given. For example, 5 is
		 * stored as "5" whatever the scale is.
		 */
		public DecimalCol(String column_name,String column_title,int numeric_precision,int numeric_scale,long column_default) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_title;
			this.column_type = ColumnType.decimal;
			this.numeric_precision = numeric_precision;
			this.numeric_scale = numeric_scale;
			this.column_default = String.valueOf(column_default);
		}
		/**
		 * The full form without a default leaves column_default as "".
		 */
		public DecimalCol(String column_name,String column_title,String column_comment,int numeric_precision,int numeric_scale,boolean is_nullable,boolean savedatalog,int sequence) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.decimal;
			this.numeric_precision = numeric_precision;
			this.numeric_scale = numeric_scale;
			this.is_nullable = is_nullable;
			this.savedatalog = savedatalog;
			this.sequence = sequence;
		}
		/**
		 * Nullability, logging, default and sequence are set together here. Uniqueness still stays
		 * false.
		 */
		public DecimalCol(String column_name,String column_title,String column_comment,int numeric_precision,int numeric_scale,boolean is_nullable,boolean savedatalog,long column_default,int sequence) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.decimal;
			this.numeric_precision = numeric_precision;
			this.numeric_scale = numeric_scale;
			this.is_nullable = is_nullable;
			this.savedatalog = savedatalog;
			this.column_default = String.valueOf(column_default);
			this.sequence = sequence;
		}
	}
	
	/**
	 * For varchar, numeric_precision holds the length the caller passes, for example 50. The
	 * defaults here are strings and are stored unchanged, with no conversion.
	 */
	class VarcharCol extends YosObjectCol{
		public VarcharCol(String column_name,String column_title,int numeric_precision) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_title;
			this.column_type = ColumnType.varchar;
			this.numeric_precision = numeric_precision;
		}
		/**
		 * The string default is assigned as given, so passing "abc" stores "abc".
		 */
		public VarcharCol(String column_name,String column_title,int numeric_precision,String column_default) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_title;
			this.column_type = ColumnType.varchar;
			this.numeric_precision = numeric_precision;
			this.column_default = column_default;
		}
		/**
		 * Lets the comment differ from the title. The default stays "".
		 */
		public VarcharCol(String column_name,String column_title,String column_comment,int numeric_precision) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.varchar;
			this.numeric_precision = numeric_precision;
		}
		public VarcharCol(String column_name,String column_title,String column_comment,int numeric_precision,String column_default) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.varchar;
			this.numeric_precision = numeric_precision;
			this.column_default = column_default;
		}
		/**
		 * The only varchar constructor that can mark the column unique or non-nullable, or set
		 * logging and sequence.
		 */
		public VarcharCol(String column_name,String column_title,String column_comment,int numeric_precision,boolean is_nullable,boolean uniqued,boolean savedatalog,String column_default,int sequence) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.varchar;
			this.numeric_precision = numeric_precision;
			this.is_nullable = is_nullable;
			this.uniqued = uniqued;
			this.savedatalog = savedatalog;
			this.column_default = column_default;
			this.sequence = sequence;
		}
	}

	/**
	 * No constructor sets a precision, so numeric_precision stays 0 for text columns.
	 */
	class TextCol extends YosObjectCol{
		public TextCol(String column_name,String column_title) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_title;
			this.column_type = ColumnType.text;
		}
		/**
		 * Takes a string default and stores it as given. There is no uniqued parameter, so uniqued
		 * stays false.
		 */
		public TextCol(String column_name,String column_title,String column_comment,boolean is_nullable,boolean savedatalog,String column_default,int sequence) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.text;
			this.is_nullable = is_nullable;
			this.savedatalog = savedatalog;
			this.column_default = column_default;
			this.sequence = sequence;
		}
	}
	
	/**
	 * Like TextCol, numeric_precision stays 0. The comment may differ from the title only in the
	 * three- and seven-argument forms.
	 */
	class LongTextCol extends YosObjectCol{
		public LongTextCol(String column_name,String column_title) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_title;
			this.column_type = ColumnType.longtext;
		}
		public LongTextCol(String column_name,String column_title,String column_comment) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.longtext;
		}
		/**
		 * The full form; the default string is stored unchanged.
		 */
		public LongTextCol(String column_name,String column_title,String column_comment,boolean is_nullable,boolean savedatalog,String column_default,int sequence) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.longtext;
			this.is_nullable = is_nullable;
			this.savedatalog = savedatalog;
			this.column_default = column_default;
			this.sequence = sequence;
		}
	}
	
	/**
	 * No constructor assigns column_default, so every JsonCol keeps the empty-string default.
	 * numeric_precision stays 0.
	 */
	class JsonCol extends YosObjectCol{
		public JsonCol(String column_name,String column_title) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_title;
			this.column_type = ColumnType.json;
		}
		public JsonCol(String column_name,String column_title,String column_comment) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.json;
		}
		/**
		 * Sets nullability, logging and sequence. The default and uniqueness remain at their
		 * YosObjectCol values.
		 */
		public JsonCol(String column_name,String column_title,String column_comment,boolean is_nullable,boolean savedatalog,int sequence) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.json;
			this.is_nullable = is_nullable;
			this.savedatalog = savedatalog;
			this.sequence = sequence;
		}
	}

	/**
	 * Precision is fixed at 19 and cannot be changed through any constructor.
	 */
	class DateTimeCol extends YosObjectCol{
		public DateTimeCol(String column_name,String column_title) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_title;
			this.column_type = ColumnType.datetime;
			this.numeric_precision = 19;
		}
		/**
		 * The default is taken as a string and stored unchanged.
		 */
		public DateTimeCol(String column_name,String column_title,String column_comment,boolean is_nullable,boolean savedatalog,String column_default,int sequence) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.datetime;
			this.numeric_precision = 19;
			this.is_nullable = is_nullable;
			this.savedatalog = savedatalog;
			this.column_default = column_default;
			this.sequence = sequence;
		}
	}

	/**
	 * Precision is fixed at 10. The full constructor otherwise mirrors DateTimeCol.
	 */
	class DateCol extends YosObjectCol{
		public DateCol(String column_name,String column_title) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_title;
			this.column_type = ColumnType.date;
			this.numeric_precision = 10;
		}
		/**
		 * The default is a string stored as passed.
		 */
		public DateCol(String column_name,String column_title,String column_comment,boolean is_nullable,boolean savedatalog,String column_default,int sequence) {
			this.column_name = column_name;
			this.column_title = column_title;
			this.column_comment = column_comment;
			this.column_type = ColumnType.date;
			this.numeric_precision = 10;
			this.is_nullable = is_nullable;
			this.savedatalog = savedatalog;
			this.column_default = column_default;
			this.sequence = sequence;
		}
	}
}
