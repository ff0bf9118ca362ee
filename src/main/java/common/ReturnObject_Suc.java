/*
 * Success response that starts as msg and data "成功" with code 1. The setters replace data or add
 * keys and return this for chaining. The Rows overloads also add paging fields taken from the
 * controller.
 */
package common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.data.Row;
import common.data.Rows;

/**
 * <b>返回成功提示对象</b>
 * 
 *
 */
public class ReturnObject_Suc extends ReturnObject {
	
	/**
	 * <p><b>ispaging</b></p>
	 */
	boolean ispaging = false;
	
	/**
	 * <p><b>ReturnObject_Suc</b></p>
	 * @param controller
	 */
	public ReturnObject_Suc(Controller controller) {
		super(controller);
		this.put("msg", "成功");
		this.put("code", 1);
		this.put("data", "成功");
	}
	
	/**
	 * <p><b>setData</b></p>
	 * @param rows
	 * @return
	 */
	public ReturnObject_Suc setData(Rows rows) {
		// Reads paging values from controller, so the controller given to the constructor must not
		// be null here.
		ispaging = true;
		JSONArray dataArray = rows.toJsonArray();
		this.put("data", dataArray);
		this.put("pageNumber", controller.pageNumber);
		// pageSize is at least the number of rows returned: pageSize 20 with 35 rows gives 35.
		this.put("pageSize", Math.max(dataArray.size(), controller.pageSize));
		// total never falls below the rows on this page: total 0 with 5 rows gives 5.
		this.put("total", Math.max(rows.getTotalRows(), dataArray.size()));
		this.put("pageTotal", rows.getTotalPage());
		this.put("sort", controller.pageSortingArray);
		// listqueryid is only added when it is non-empty.
		if (!rows.listqueryid.equals("")) {
			this.put("listqueryid", rows.listqueryid);
		}
		return this;
	}

	/**
	 * <p><b>setDataByPaging</b></p>
	 * @param rows
	 * @return
	 */
	@Deprecated
	public ReturnObject_Suc setDataByPaging(Rows rows) {
		// Unlike setData(Rows), this copies pageSize and total as they are, without the lower
		// bounds.
		ispaging = true;
		this.put("data", rows.toJsonArray());
		this.put("pageNumber", controller.pageNumber);
		this.put("pageSize", controller.pageSize);
		this.put("total", rows.getTotalRows());
		this.put("pageTotal", rows.getTotalPage());
		this.put("sort", controller.pageSortingArray);
		if (!rows.listqueryid.equals("")) {
			this.put("listqueryid", rows.listqueryid);
		}
		return this;
	}	

	/**
	 * <p><b>setData</b></p>
	 * @param row
	 * @return
	 */
	public ReturnObject_Suc setData(Row row) {
		this.put("data", row.toJsonObject());
		return this;
	}
	
	/**
	 * <p><b>setData</b></p>
	 * @param data
	 * @return
	 */
	public ReturnObject_Suc setData(Object data) {
		// Java picks the overload by compile-time type, so a Rows or Row typed as Object lands
		// here and is stored without conversion.
		this.put("data", data);
		return this;
	}

	/**
	 * <p><b>setData</b></p>
	 * @param data
	 * @return
	 */
	public ReturnObject_Suc setData(String data) {
		this.put("data", data);
		return this;
	}
	
	/**
	 * <p><b>setTips</b></p>
	 * @param tips
	 * @return
	 */
	public ReturnObject_Suc setTips(JSONObject tips) {
		this.put("tips", tips);
		return this;
	}

	/**
	 * <p><b>addAppHelpNotes</b></p>
	 * @param tarchives_scid
	 * @return
	 */
	public ReturnObject_Suc addAppHelpNotes(long tarchives_scid) {
		this.put("tarchives_scid", tarchives_scid);
		return this;
	}
	
	/**
	 * <p><b>addKeyValue</b></p>
	 * @param key
	 * @param value
	 * @return
	 */
	public ReturnObject_Suc addKeyValue(String key, Object value) {
		this.put(key,value);
		return this;
	}
}
