/*
 * Base for request handlers. The constructor takes the request JSON with its paging values and
 * token, then setYosapi fills the logged-in user's fields from the resolved request. setSorting
 * turns the optional sort array into a sort clause. Its dbConnect records SQL, so getSQLLog
 * returns the statements run for this request. uploadExcelToObs builds an .xlsx file in memory
 * from field definitions and data, then stores it in the Huawei OBS bucket named in
 * yos.properties.
 */
package common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;

import common.api.YOSAPI;
import common.data.Row;
import common.data.Rows;
import common.data.db.SQLLog;
import common.parameter.properties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <b>接口类基类</b>
 * 
 * <p>restcontroller 包下的接口类继承此类，请求内容及当前登陆人信息在此赋值</p>
 */
public class Controller extends BaseClass {

	/**
	 * 请求内容
	 */
	public JSONObject content;
	/**
	 * 当前请求的接口
	 */
	public YOSAPI requestAPI;
	/**
	 * These user fields keep their defaults when the request has no user row, for example userid 0
	 * and siteid "".
	 */
	public String siteid = "";
	public long userid = 0;
	public String username = "";
	public int usertype = 0;
	public long hrid = 0;
	public long departmentid = 0;
	public long sys_enterpriseid = 0;
	public String systemclient = "";
	/**
	 * Defaults that apply when the content carries no pageNumber or pageSize.
	 */
	public int pageNumber = 1;
	public int pageSize = 20;
	/**
	 * 排序语句，如 t1.createdate desc
	 */
	public String pageSorting = "";
	public JSONArray pageSortingArray = new JSONArray();

	private String accesstoken;
	protected List requestFileItemList;

	/**
	 * @param content 请求内容
	 */
	public Controller(JSONObject content) throws YosException {
		this.content = content;
		// setYosapi later overwrites this with the token carried on the request.
		this.accesstoken = content.containsKey("accesstoken") ? content.getString("accesstoken") : "";
		if (content.containsKey("pageNumber")) {
			pageNumber = content.getIntValue("pageNumber");
		}
		if (content.containsKey("pageSize")) {
			pageSize = content.getIntValue("pageSize");
		}
		dbConnect.setCreatesqllog(true);
	}

	/**
	 * <b>接口初始化</b>
	 * <p>根据请求的token为当前登陆人信息赋值</p>
	 */
	public void setYosapi(YOSAPI yosapi, YOSAPI.YosRequest request) {
		this.requestAPI = yosapi;
		// Replaces the token read by the constructor; a null token is stored as an empty string.
		this.accesstoken = request.getAccesstoken() == null ? "" : request.getAccesstoken();
		Row userRow = request.getUserRow();
		if (userRow != null) {
			siteid = userRow.getString("siteid");
			userid = userRow.getLong("userid");
			username = userRow.getString("name");
			usertype = userRow.getInteger("usertype");
			hrid = userRow.getLong("hrid");
			departmentid = userRow.getLong("departmentid");
			sys_enterpriseid = userRow.getLong("sys_enterpriseid");
			systemclient = userRow.getString("systemclient");
		}
	}

	/**
	 * <b>重置检索字段</b>
	 * <p>请求中的 sort 数组，每项为 {"field":字段名,"asc":是否升序}，转为排序语句</p>
	 */
	public void setSorting() {
		// Example: [{"field":"t1.createdate","asc":false},{"field":"name","asc":true}] gives
		// "t1.createdate desc,name asc". An item without asc sorts descending, and an empty array
		// leaves pageSorting empty. With no sort key, both sorting fields stay untouched.
		JSONArray sortArray = content.getJSONArray("sort");
		if (sortArray == null) {
			return;
		}
		pageSortingArray = sortArray;
		ArrayList<String> sortlist = new ArrayList<String>();
		for (int i = 0; i < sortArray.size(); i++) {
			JSONObject sortObject = sortArray.getJSONObject(i);
			sortlist.add(sortObject.getString("field") + (sortObject.getBooleanValue("asc") ? " asc" : " desc"));
		}
		pageSorting = String.join(",", sortlist);
	}

	public void setrequestFileItemList(List fileItems) {
		this.requestFileItemList = fileItems;
	}

	/**
	 * <b>本次请求执行的SQL日志</b>
	 */
	public ArrayList<SQLLog> getSQLLog() {
		return dbConnect.getSqlLogList();
	}

	public String getAccesstoken() {
		return accesstoken;
	}

	public ReturnObject_Suc getSucReturnObject() {
		return new ReturnObject_Suc(this);
	}

	/**
	 * <b>数据导出Excel并上传OBS</b>
	 * @param filename 文件名
	 * @param sheetname 表名
	 * @param exportFields 导出字段，每项为字段名或 {"field":字段名,"title":标题}
	 * @param data 数据
	 * @return 文件信息（filename、url）
	 */
	public Rows uploadExcelToObs(String filename, String sheetname, JSONArray exportFields, JSONArray data) throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try (XSSFWorkbook workbook = new XSSFWorkbook()) {
			Sheet sheet = workbook.createSheet(sheetname);
			String[] fields = new String[exportFields.size()];
			org.apache.poi.ss.usermodel.Row titleRow = sheet.createRow(0);
			// Row 0 holds the titles. A plain item serves as both field name and title, while an
			// object item supplies field and title separately.
			for (int i = 0; i < fields.length; i++) {
				Object exportField = exportFields.get(i);
				fields[i] = exportField instanceof JSONObject ? ((JSONObject) exportField).getString("field") : String.valueOf(exportField);
				titleRow.createCell(i).setCellValue(exportField instanceof JSONObject ? ((JSONObject) exportField).getString("title") : fields[i]);
			}
			// Data row r goes to sheet row r + 1, under the title row. Numbers become numeric
			// cells, null or absent values become empty text, and anything else is written as its
			// toString.
			for (int r = 0; r < data.size(); r++) {
				org.apache.poi.ss.usermodel.Row dataRow = sheet.createRow(r + 1);
				JSONObject dataObject = data.getJSONObject(r);
				for (int i = 0; i < fields.length; i++) {
					Object value = dataObject.get(fields[i]);
					if (value instanceof Number) {
						dataRow.createCell(i).setCellValue(((Number) value).doubleValue());
					} else {
						dataRow.createCell(i).setCellValue(value == null ? "" : value.toString());
					}
				}
			}
			// The workbook is written and closed before the upload, so outputStream holds the
			// complete file.
			workbook.write(outputStream);
		}
		Properties p = properties.getYosProperties();
		ObsConfiguration config = new ObsConfiguration();
		config.setEndPoint(p.getProperty("huawei.obs.endpoint"));
		// Uses path-style addressing, which matches the url built below as endpoint/bucket/key.
		config.setPathStyle(true);
		String bucket = p.getProperty("huawei.obs.bucket");
		// Two exports with the same filename use the same object key in the bucket.
		String objectkey = "export/" + filename + ".xlsx";
		try (ObsClient obsClient = new ObsClient(p.getProperty("huawei.obs.ak"), p.getProperty("huawei.obs.sk"), config)) {
			obsClient.putObject(bucket, objectkey, new ByteArrayInputStream(outputStream.toByteArray()));
		}
		// Returns one row holding the file name with .xlsx and its path-style url.
		Row row = new Row();
		row.put("filename", filename + ".xlsx");
		row.put("url", p.getProperty("huawei.obs.endpoint") + "/" + bucket + "/" + objectkey);
		Rows rows = new Rows();
		rows.add(row);
		return rows;
	}
}
