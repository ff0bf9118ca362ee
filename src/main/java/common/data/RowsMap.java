/*
 * A HashMap of grouped rows whose get never returns null. The empty Rows returned for a missing
 * key is not stored in the map.
 */
package common.data;

import java.util.HashMap;

/**
 * <b>按字段值分组的数据行</b>
 * 
 * <p>取不存在的键时返回空集合</p>
 */
public class RowsMap extends HashMap<String, Rows> {
	private static final long serialVersionUID = 1L;

	@Override
	public Rows get(Object key) {
		Rows rows = super.get(key);
		return rows == null ? new Rows() : rows;
	}
}
