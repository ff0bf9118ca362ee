/*
 * Exercises QuerySQL, InsertSQL and UpdateSQL against site D5 data. The cases are a joined, paged
 * HR query driven by table filters and sorting from the request content, a grouped query, and
 * inserts and updates whose audit fields come from the controller. setUp recreates the rows before
 * each test, row 950709 of d5_builder is the copy source, and the table is dropped after the
 * class. The tablecols rows register columns of table 950091 with a filter mode and a sortable
 * flag, and only registered columns are filtered or sorted.
 */
package common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.Controller;
import common.api.YOSAPI;
import common.data.db.DBConnect;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * SQL构建：查询的关联、分组、分页、表格筛选排序；新增与更新的默认字段、复制
 */
public class SQLBuilderTest {
	private static final DBConnect db = new DBConnect();

	@Before
	public void setUp() throws Exception {
		db.runSqlUpdate("create table if not exists d5_builder (d5_builderid bigint primary key, siteid varchar(50), name varchar(50), remark varchar(50), qty int, createuserid bigint, createby varchar(50), createdate datetime, changeuserid bigint, changeby varchar(50), changedate datetime, dataversion int default 0)");
		for (String t : new String[] { "d5_builder", "sys_hr", "sys_department", "sys_systemapp_tablecols" }) {
			db.runSqlUpdate("delete from " + t + " where siteid in ('D5','D5B')");
		}
		db.runSqlUpdate("insert into d5_builder values (950709,'D5','源','旧',7,1,'旧人','2000-01-01',1,'旧人','2000-01-01',7)");
		db.runSqlUpdate("insert into sys_department(departmentid,siteid,departmentname) values (950011,'D5','总部'),(950012,'D5','销售部'),(950013,'D5','销售一组'),(950014,'D5','仓库')");
		db.runSqlUpdate("insert into sys_hr(hrid,siteid,name,departmentid,isleader) values (950001,'D5','甲',950011,1),(950002,'D5','乙',950012,1),(950003,'D5','丙',950013,0),(950004,'D5','丁',950014,0),(950005,'D5','戊',950012,0)");
		db.runSqlUpdate("insert into sys_systemapp_tablecols(tablecolid,siteid,tableid,columnname,`filter`,sortable) values (950001,'D5',950091,'departmentname',2,0),(950002,'D5',950091,'hrid',2,1),(950003,'D5',950091,'name',1,0)");
	}

	@AfterClass
	public static void dropTable() throws Exception {
		db.runSqlUpdate("drop table if exists d5_builder");
	}

	/**
	 * The JSON string becomes the request content carrying tableid, simplesort and tablefilter;
	 * user 950701 and name 构建者 reappear below as the expected audit values.
	 */
	static Controller controller(String content) throws Exception {
		Controller c = new Controller(JSONObject.parseObject(content));
		c.siteid = "D5";
		c.userid = 950701;
		c.username = "构建者";
		c.requestAPI = YOSAPI.getApi(10015401, 1);
		return c;
	}

	static QuerySQL hrQuery(Controller c) throws Exception {
		QuerySQL q = SQLFactory.createQuerySQL(c, "sys_hr", "hrid", "name").setTableAlias("t1").setSiteid("D5");
		return q.addJoinTable(BaseClass.JOINTYPE.inner, "sys_department", "d", "departmentid=:departmentid and siteid=:siteid", "departmentname");
	}

	static String values(Row row, String... fields) {
		StringBuilder s = new StringBuilder();
		for (String f : fields) {
			s.append(row.getString(f)).append("|");
		}
		return s.toString();
	}

	static String hrids(Rows rows) {
		return rows.toArrayList("hrid").toString();
	}

	@Test
	public void query() throws Exception {
		// 销售 matches both 销售部 and 销售一组, leaving 950002, 950003 and 950005. isleader is not
		// registered for table 950091 and is ignored, and sorting hrid descending gives 950005,
		// 950003, 950002.
		Controller c = controller("{\"tableid\":950091,\"simplesort\":{\"hrid\":false},\"where\":{\"tablefilter\":{\"departmentname\":\"销售\",\"hrid\":\">950001\",\"isleader\":\"1\"}}}");
		// setPage(2, 1) means two rows per page, page one: three matches make two pages, and
		// rowindex counts from 1.
		QuerySQL q = hrQuery(c).setPage(2, 1);
		Rows rows = q.query();
		assertEquals("[950005, 950003]", hrids(rows));
		assertEquals("销售部|1|", values(rows.get(0), "departmentname", "rowindex"));
		assertEquals("3|2", rows.totalRows + "|" + rows.totalPage);
		// Each query that has run stays reachable through QuerySQLMap under the listqueryid of its
		// rows.
		assertTrue(QuerySQL.QuerySQLMap.get(rows.listqueryid) == q);
		// query(3) returns the row with rowindex 3 in the same order.
		Rows third = q.query(3);
		assertEquals("950002|乙|3|", values(third.get(0), "hrid", "name", "rowindex"));
		QuerySQL g = SQLFactory.createQuerySQL(controller("{}"), "sys_hr", "departmentid").addQueryFields("cnt", "count(0)").setSiteid("D5");
		// Grouped by department there are four groups, since 950012 has two hrs. Page two of size
		// two holds 950013 and 950014, and totalRows counts groups.
		rows = g.addGroupBy().setOrderBy("sys_hr.departmentid").setPage(2, 2).query();
		assertEquals("950013|1|,950014|1|,4", values(rows.get(0), "departmentid", "cnt") + "," + values(rows.get(1), "departmentid", "cnt") + "," + rows.totalRows);
	}

	@Test
	public void tableFilterRules() throws Exception {
		// 精确筛选的文字栏位；不可排序的栏位不改变排序
		Rows rows = hrQuery(controller("{\"tableid\":950091,\"simplesort\":{\"name\":false},\"where\":{\"tablefilter\":{\"name\":\"丙\"}}}")).setPage(20, 1).query();
		assertEquals("[950003]", hrids(rows));
		// An empty filter value adds no condition.
		rows = hrQuery(controller("{\"tableid\":950091,\"simplesort\":{\"name\":false},\"where\":{\"tablefilter\":{\"hrid\":\"<=950002\",\"name\":\"\"}}}")).setPage(20, 1).query();
		assertEquals("[950001, 950002]", hrids(rows));
		// 未登记的表格不筛选
		assertEquals(5, hrQuery(controller("{\"tableid\":950092,\"where\":{\"tablefilter\":{\"name\":\"丙\"}}}")).setPage(20, 1).query().size());
		// 日期栏位的筛选值按日期比较
		db.runSqlUpdate("insert into sys_systemapp_tablecols(tablecolid,siteid,tableid,columnname,`filter`,sortable) values (950004,'D5',950093,'createdate',2,0)");
		Controller c = controller("{\"tableid\":950093,\"where\":{\"tablefilter\":{\"createdate\":\"<2000-01-02\"}}}");
		c.requestAPI = YOSAPI.getApi(10000100, 1);
		assertEquals("[950709]", SQLFactory.createQuerySQL(c, "d5_builder", "d5_builderid", "createdate").setSiteid("D5").setPage(20, 1).query().toArrayList("d5_builderid").toString());
	}

	@Test
	public void insertAndUpdate() throws Exception {
		Controller c = controller("{}");
		InsertSQL insertSQL = SQLFactory.createInsertSQL(c, "d5_builder").setUniqueid(950701).setValue("name", "甲").setValue("qty", 5);
		// getRow also runs the insert and returns the written row: rows 950701 and 950702 exist
		// for the updates further down, though only getRow was called on them.
		Row row = insertSQL.getRow();
		// Default values: siteid from the controller, create and change user 950701 with name 构建者,
		// and today's date as the first ten characters of createdate.
		String defaults = "D5|950701|构建者|950701|构建者|" + BaseClass.getDate_Str();
		assertEquals("甲|5|" + defaults, values(row, "name", "qty", "siteid", "createuserid", "createby", "changeuserid", "changeby") + row.getString("createdate").substring(0, 10));
		InsertSQL guarded = SQLFactory.createInsertSQL(c, "d5_builder").setValue("name", "甲").setWhere("not exists (select 1 from d5_builder where siteid=$siteid$ and name='甲')");
		// Inserts 0 rows because row 950701, named 甲, was already written by getRow above.
		assertEquals(0, guarded.insert());
		// Copying from 950709 while excluding qty: name and remark come from the source, qty and
		// dataversion are 0, and the audit fields are the controller's rather than the source's
		// 旧人.
		row = SQLFactory.createInsertSQL(c, "d5_builder").setUniqueid(950702).copy(950709, "qty").getRow();
		assertEquals("源|旧|0|0|" + defaults, values(row, "name", "remark", "qty", "dataversion", "siteid", "createuserid", "createby", "changeuserid", "changeby") + row.getString("createdate").substring(0, 10));
		// With the source table named, only the listed fields are taken: name:remark puts the
		// source name into remark, so name stays empty and qty is 7.
		row = SQLFactory.createInsertSQL(c, "d5_builder").setUniqueid(950703).copy("d5_builder", 950709, "name:remark", "qty").getRow();
		assertEquals("|源|7|", values(row, "name", "remark", "qty"));

		UpdateSQL updateSQL = new UpdateSQL(c, "d5_builder").setValue("qty", 9).setUniqueid(950709).setDataVersion(8);
		row = updateSQL.getRow().get(0);
		// Only qty, dataversion and the change fields differ from row 950709; the create fields
		// keep 1 and 旧人.
		assertEquals("源|9|8|1|旧人|950701|构建者|" + BaseClass.getDate_Str(), values(row, "name", "qty", "dataversion", "createuserid", "createby", "changeuserid", "changeby") + row.getString("changedate").substring(0, 10));
		// Without a controller, copy fills 950701 from 950709 except name: it takes remark 旧 and
		// the qty 9 just written, while dataversion and the create fields stay as 950701 had them.
		UpdateSQL copy = SQLFactory.createUpdateSQL(db, "d5_builder").copy(950709, "name").setUniqueid(950701);
		assertEquals(1, copy.update());
		row = db.runSqlQuery(0, "select * from d5_builder where d5_builderid=950701");
		assertEquals("甲|旧|9|0|950701|构建者|", values(row, "name", "remark", "qty", "dataversion", "createuserid", "createby"));
		SQLFactory.createUpdateSQL(db, "d5_builder").copy("d5_builder", 950709, "name:remark").setUniqueid(950702).update();
		assertEquals("源", db.runSqlQuery(0, "select remark from d5_builder where d5_builderid=950702").getString("remark"));
	}
}
