/*
 * Builds an UPDATE statement for one table from values collected with setValue or copy, plus the
 * where conditions inherited from BaseSQL. getSQL first fills unset change-tracking columns, then
 * renders each value as NULL, now(), a formatted date or a quoted escaped literal. update runs the
 * statement once and caches the affected count, and getRow reuses that count before re-selecting
 * rows with the same conditions.
 */
package common.data;

import common.Controller;
import common.YosException;
import common.data.db.DBConnect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class UpdateSQL extends BaseSQL<UpdateSQL> {

	/**
	 * Created lazily. Values may be null, the Date.class marker meaning now(), a Date or Calendar,
	 * or any other object rendered through toString.
	 */
	private HashMap<String, Object> keyvaluemap;

	protected UpdateSQL(Controller controller, String tablename) throws YosException {
		super(controller, tablename);
	}

	protected UpdateSQL(DBConnect dbConnect, String tablename) throws YosException {
		super(dbConnect, tablename);
	}

	/**
	 * Returns the raw BaseSQL type, so chaining after it loses UpdateSQL methods.
	 */
	public BaseSQL setTableAlias(String table_alias) {
		this.table_alias = table_alias;
		return this;
	}

	@Override
	public UpdateSQL setUniqueid(long uniqueid) {
		return super.setUniqueid(uniqueid);
	}

	public UpdateSQL setUniqueid(long uniqueid, int version) {
		setUniqueid(uniqueid);
		setDataVersion(version);
		return this;
	}

	public UpdateSQL setDataVersion(int version) {
		// The version is set only when the table has a data-version column, and otherwise it is
		// silently ignored.
		if (tableColumnNames.get(tablename).contains(getdataversioncolumnname(tablename))) {
			setValue(getdataversioncolumnname(tablename), version);
		}
		return this;
	}

	public UpdateSQL setValue(String key, Object value) {
		if (keyvaluemap == null) {
			keyvaluemap = new HashMap<String, Object>();
		}
		keyvaluemap.put(key, value);
		return this;
	}

	/**
	 * Stored as 1 or 0. This overload returns void and cannot be chained.
	 */
	public void setValue(String key, boolean value) {
		if (keyvaluemap == null) {
			keyvaluemap = new HashMap<String, Object>();
		}
		keyvaluemap.put(key, value ? 1 : 0);
	}

	public void setDateValue(String key) {
		if (keyvaluemap == null) {
			keyvaluemap = new HashMap<String, Object>();
		}
		// Date.class is a marker that getSQL renders as now().
		keyvaluemap.put(key, Date.class);
	}

	/**
	 * 复制数据内容
	 * 
	 * @param sourceid 源数据主键
	 * @param excludeFields 不需要复制的字段；
	 * @return 当前对象
	 * @throws YosException
	 */
	public UpdateSQL copy(long sourceid, String... excludeFields) throws YosException {
		// Reads the source row of the same table by unique id. If it is absent, nothing is set.
		QuerySQL querySQL = new QuerySQL(dbConnect, tablename);
		querySQL.setUniqueid(sourceid);
		Rows rs = querySQL.query();
		if (rs.isNotEmpty()) {
			ArrayList<String> excludeFieldList = new ArrayList<String>(Arrays.asList(excludeFields));
			// Both the unique-column field and the per-table unique column name are excluded,
			// along with audit columns, rowindex and the version column, so keys and bookkeeping
			// are not copied.
			excludeFieldList.add(uniquecolumnname);
			excludeFieldList.add(getuniquecolumnname(tablename));
			excludeFieldList.add("createby");
			excludeFieldList.add("createdate");
			excludeFieldList.add("createuserid");
			excludeFieldList.add("changeby");
			excludeFieldList.add("changedate");
			excludeFieldList.add("changeuserid");
			excludeFieldList.add("rowindex");
			excludeFieldList.add(getdataversioncolumnname(tablename));
			Row row = rs.getRow(0);
			for (String fieldname : row.keySet()) {
				if (!excludeFieldList.contains(fieldname)) {
					// Copied values overwrite anything already set for that field.
					setValue(fieldname, row.get(fieldname));
				}
			}
		}
		return this;
	}

	/**
	 * Copies only the listed fields from a row of another table found by its unique id.
	 */
	public UpdateSQL copy(String sourceobject, long sourceid, String... copyfields) throws YosException {
		QuerySQL querySQL = new QuerySQL(dbConnect, sourceobject);
		querySQL.setUniqueid(sourceid);
		Rows sourceRows = querySQL.query();
		if (sourceRows.isNotEmpty()) {
			Row sourceRow = sourceRows.getRow(0);
			Set<String> rowketSet = sourceRow.keySet();
			for (String fieldname : copyfields) {
				// "src:dst" maps a source column to a different target, so "amount:total" sets
				// total from the source amount without checking that the column exists.
				if (fieldname.contains(":")) {
					String[] fs = fieldname.split(":");
					setValue(fs[1], sourceRow.get(fs[0]));
				} else {
					// A plain name is copied only if the source row has that column.
					if (rowketSet.contains(fieldname)) {
						setValue(fieldname, sourceRow.get(fieldname));
					}
				}
			}
		}
		return this;
	}

	public String getSQL() throws YosException {
		setDefaultField();
		StringBuilder updateSql = new StringBuilder("update ").append(tablename).append(" set \r\n");
		boolean isfirstfield = true;
		for (String fieldname : keyvaluemap.keySet()) {
			Object value = keyvaluemap.get(fieldname);
			// Both Java null and the string "null" in any case become SQL NULL.
			if (value == null) {
				updateSql.append(isfirstfield ? "" : ",\r\n").append(fieldname).append("=").append("NULL");
			} else {
				if ("null".equalsIgnoreCase(value.toString())) {
					updateSql.append(isfirstfield ? "" : ",\r\n").append(fieldname).append("=").append("NULL");
				} else {
					if (value == Date.class) {
						updateSql.append(isfirstfield ? "" : ",\r\n").append(fieldname).append("=now()");
					} else if (value instanceof Date || value instanceof Calendar) {
						Date date;
						if (value instanceof Date) {
							date = (Date) value;
						} else {
							date = ((Calendar) value).getTime();
						}
						// A column whose type is "date" gets a date-only string, and other columns
						// get date and time.
						if ("date".equals(getColumnType(tablename, fieldname))) {
							updateSql.append(isfirstfield ? "" : ",\r\n").append(fieldname).append("='").append(getDate_Str(date))
									.append("'");
						} else {
							updateSql.append(isfirstfield ? "" : ",\r\n").append(fieldname).append("='").append(getDateTime_Str(date))
									.append("'");
						}
					} else {
						// Backslashes are doubled and single quotes doubled, then the value is
						// quoted, so O'Brien becomes 'O''Brien'. Numbers are quoted too.
						updateSql.append(isfirstfield ? "" : ",\r\n").append(fieldname).append("='").append(value.toString().replace("\\", "\\\\").replace("'", "''")).append("'");
					}

				}

			}
			// Cleared after the first field so every later field is preceded by a comma.
			isfirstfield = false;
		}

		// Each condition is ANDed in parentheses after parameterDo. With no conditions, no where
		// clause is written.
		if (!wherelist.isEmpty()) {
			updateSql.append("\r\nwhere ");
			boolean isfirstwhere = true;
			for (String where : wherelist) {
				updateSql.append(isfirstwhere ? "(" : " and (").append(parameterDo(where)).append(")");
				isfirstwhere = false;
			}
		}
		return updateSql.toString();
	}

	/**
	 * changeuserid and changeby are filled only when a controller exists, while changedate is
	 * always filled. Values already set are kept.
	 */
	private void setDefaultField() throws YosException {
		ArrayList<String> list = getTableColumnNames(tablename);
		if (controller != null) {

			// 表中有变更人字段且未手动赋值时，自动填入当前用户
			if (list.contains("changeuserid") && !keyvaluemap.containsKey("changeuserid")) {
				setValue("changeuserid", controller.userid);
			}
			if (list.contains("changeby") && !keyvaluemap.containsKey("changeby")) {
				setValue("changeby", controller.username);
			}

		}
		// 表中有变更时间字段且未手动赋值时，自动设为当前时间
		if (list.contains("changedate") && !keyvaluemap.containsKey("changedate")) {
			setDateValue("changedate");
		}
	}

	/**
	 * -1 means not yet run. update executes the statement once, and later calls return the cached
	 * count.
	 */
	private int effectrows = -1;

	public int update() throws YosException {
		if (effectrows == -1) {
			effectrows = dbConnect.runSqlUpdate(getSQL());
		}
		return effectrows;
	}

	private Rows rows = null;

	/**
	 * Cached after the first call. It runs the update if needed, then re-selects with the same
	 * conditions, or returns empty Rows when nothing changed.
	 */
	public Rows getRow() throws YosException {
		if (rows == null) {
			if (effectrows == -1) {
				update();
			}
			if (effectrows > 0) {
				// The leading "( 1=1 )" lets every condition be appended uniformly with " and ".
				StringBuilder querySql = new StringBuilder("select * from ").append(tablename).append(" where ( 1=1 ) ");
				for (String where : wherelist) {
					querySql.append(" and (").append(parameterDo(where)).append(")");
				}
				rows = dbConnect.runSqlQuery(querySql.toString());
			} else {
				rows = new Rows();
			}
		}
		return rows;
	}
}
