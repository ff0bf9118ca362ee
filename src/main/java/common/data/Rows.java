/*
 * A list of Row objects from a query, plus paging totals, a list-query ID and per-column metadata
 * supplied by whoever builds it. Helpers group the rows by a column value, extract one column as a
 * list, or convert the whole set to a JSON array.
 */
package common.data;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <b>数据行集合</b>
 */
public class Rows extends ArrayList<Row> {
	private static final long serialVersionUID = 1L;

	/**
	 * 总行数
	 */
	public long totalRows = 0;
	/**
	 * 总页数
	 */
	public long totalPage = 0;
	/**
	 * 列表查询ID
	 */
	public String listqueryid = "";

	private ArrayList<String> fieldList = new ArrayList<String>();
	private HashMap<String, FieldMeta> fieldMetaMap = new HashMap<String, FieldMeta>();

	public boolean isNotEmpty() {
		return !isEmpty();
	}

	public Row getRow(int index) {
		return get(index);
	}

	/**
	 * <b>按字段值分组</b>
	 */
	public RowsMap toRowsMap(String keyColumn) {
		RowsMap rowsMap = new RowsMap();
		for (Row row : this) {
			// Keys are the string form of the column value, so 5 and "5" land in the same group.
			// Rows keep their original order within each group.
			String key = row.getString(keyColumn);
			if (!rowsMap.containsKey(key)) {
				rowsMap.put(key, new Rows());
			}
			rowsMap.get(key).add(row);
		}
		return rowsMap;
	}

	public ArrayList<String> toArrayList(String column) {
		ArrayList<String> list = new ArrayList<String>();
		for (Row row : this) {
			list.add(row.getString(column));
		}
		return list;
	}

	/**
	 * <b>取字段值列表</b>
	 * <p>数字值以 Long 加入</p>
	 */
	@SuppressWarnings("unchecked")
	public <T> ArrayList<T> toArrayList(String column, ArrayList<T> target) {
		for (Row row : this) {
			Object value = row.get(column);
			// Any Number is stored as a Long, so 3.9 becomes 3. Other values are added unchanged,
			// and null stays null.
			target.add((T) (value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value));
		}
		return target;
	}

	public JSONArray toJsonArray() {
		JSONArray array = new JSONArray();
		for (Row row : this) {
			array.add(row.toJsonObject());
		}
		return array;
	}

	public long getTotalRows() {
		return totalRows;
	}

	public long getTotalPage() {
		return totalPage;
	}

	public ArrayList<String> getFieldList() {
		return fieldList;
	}

	public void setFieldList(ArrayList<String> fieldList) {
		this.fieldList = fieldList;
	}

	public HashMap<String, FieldMeta> getFieldMetaMap() {
		return fieldMetaMap;
	}

	public void setFieldMetaMap(HashMap<String, FieldMeta> fieldMetaMap) {
		this.fieldMetaMap = fieldMetaMap;
	}
}
