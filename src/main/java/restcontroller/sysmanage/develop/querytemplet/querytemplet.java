/*
 * Exposes a single API that runs the SQL named "查询方案选择查询" through SQLFactory on the controller's
 * database connection and returns the resulting rows as the data of a success response.
 */
package restcontroller.sysmanage.develop.querytemplet;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.YosException;
import common.annotation.API;
import common.data.Rows;
import common.data.SQLFactory;

import restcontroller.R;

public class querytemplet extends Controller {

	public querytemplet(JSONObject content) throws YosException {
		super(content);
	}
	
	@API(title = "列表查询方案选择",
	apiversion = R.ID10015401.v1.class)
	public String query() throws YosException {
		SQLFactory sqlFactory = new SQLFactory(this,"查询方案选择查询");
		Rows rows = dbConnect.runSqlQuery(sqlFactory.getSQL());
		return getSucReturnObject().
				setData(rows).toString();
	}
	

}
