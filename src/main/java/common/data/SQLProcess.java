/*
 * Rewrites a SELECT statement so that each table the current user's roles restrict is replaced by
 * a subquery holding only the rows those rules allow. The constructor normalizes the text, getSQL
 * decides whether a rewrite applies, and getdatalimitSQl performs it. Three static caches are
 * shared across threads: the matching table names per access token and statement key, the rule
 * rows per access token, and whether a statement key needs an alias on the derived table.
 * cleanPool drops both per-token caches, but the alias cache stays.
 */
package common.data;

import beans.department.Department;
import beans.user.User;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.YosException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class SQLProcess {
	private String sql;
	private String sql_LowerCase;
	private Controller controller;
	private String sqlmodelname_key;

	/**
	 * Demo that starts two threads with the same controller and key "aa", so both contend for the
	 * lock in getdatalimitSQl.
	 */
	public static void main(String[] args) throws YosException {
		// 模拟一条复杂的sql语句
		String sql = "select COUNT(1)                                                      totalCount,\n"
				+ "       ifnull(SUM(CASE WHEN t1.status = '待接单' THEN 1 ELSE 0 END), 0) toacceptCount,\n"
				+ "       ifnull(SUM(CASE WHEN t1.status = '待开始' THEN 1 ELSE 0 END), 0) tostartCount,\n"
				+ "       ifnull(SUM(CASE WHEN t1.status = '进行中' THEN 1 ELSE 0 END), 0) startingCount,\n"
				+ "       ifnull(SUM(CASE WHEN t1.status = '已完成' THEN 1 ELSE 0 END), 0) completeCount,\n"
				+ "       ifnull(SUM(CASE WHEN t1.status = '暂停' THEN 1 ELSE 0 END), 0)  tostopCount\n" + "from sa_workorder t1\n"
				+ "         left join sa_serviceorder t2 on t1.sa_serviceorderid = t2.sa_serviceorderid and t1.siteid = t2.siteid\n"
				+ "         left join sa_workorder_template t4\n"
				+ "                   on t1.sa_workorder_templateid = t4.sa_workorder_templateid and t1.siteid = t4.siteid\n"
				+ "         left join sys_enterprise t5 on t5.sys_enterpriseid = t1.sys_enterpriseid and t1.siteid = t5.siteid\n"
				+ "         left join sa_agents t6 on t6.sys_enterpriseid = t1.sys_enterpriseid and t1.siteid = t6.siteid\n"
				+ "         left join sys_hr t7 on t7.hrid = t2.saler_hrid and t7.siteid = t2.siteid\n" + "where t1.siteid = 'TZ'\n"
				+ "  and t1.status <> '作废'";
		// 用户信息
		Controller controller = new Controller(new JSONObject());
		// siteid and userid are the values spliced into the role lookup queries.
		controller.siteid = "TZ";
		controller.userid = 1503L;

		// 测试多个并发请求
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					SQLProcess sqlProcess = new SQLProcess(controller, "aa", sql);
					System.err.println(sqlProcess.getSQL());
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();

		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					SQLProcess sqlProcess = new SQLProcess(controller, "aa", sql);
					System.err.println(sqlProcess.getSQL());
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();

	}

	/**
	 * Access token, then statement key, then lower-cased names of limited tables found after
	 * "from" in that statement.
	 */
	private static ConcurrentHashMap<String, HashMap<String, ArrayList<String>>> map = new ConcurrentHashMap<String, HashMap<String, ArrayList<String>>>();
	/**
	 * Access token to that user's rule rows (sqlstr, table_name), grouped by table_name.
	 */
	private static ConcurrentHashMap<String, RowsMap> useriddatalimitRowsMap = new ConcurrentHashMap<String, RowsMap>();

	public SQLProcess(Object obj, String sqlmodelname_key, String sql) {
		// Newlines become spaces and runs of spaces shrink to one, so the single-space pattern
		// "from name " used below can match.
		this.sql = sql.replaceAll("\n", " ").replaceAll(" +", " ");
		// The trailing space lets a table name at the very end of the statement still match "from
		// name ". This copy is never updated after rewrites.
		this.sql_LowerCase = this.sql.toLowerCase() + " ";
		// obj must be a Controller, or the cast throws ClassCastException.
		this.controller = (Controller) obj;
		this.sqlmodelname_key = sqlmodelname_key;
	}

	public String getSQL() throws YosException {
		try {
			// The rewrite is skipped for the "sysmanage" client (any case) and for text with no
			// "select", and the normalized SQL is returned unchanged.
			if (!controller.systemclient.equalsIgnoreCase("sysmanage") && sql_LowerCase.contains("select")) {
				return getdatalimitSQl();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new YosException(e.getMessage());
		}
		return sql;
	}

	public String getdatalimitSQl() throws YosException {
		ArrayList<String> table_names;
		// The outer map is concurrent but the inner HashMap and ArrayList are not, so creating and
		// filling them happens under one class-wide lock.
		synchronized (SQLProcess.class) {
			if (!map.containsKey(controller.getAccesstoken())) {
				map.put(controller.getAccesstoken(), new HashMap<String, ArrayList<String>>());
			}
			if (!map.get(controller.getAccesstoken()).containsKey(sqlmodelname_key)) {
				map.get(controller.getAccesstoken()).put(sqlmodelname_key, new ArrayList<String>());
			}
			// An empty list counts as not computed, so a statement that has no limited table after
			// "from" runs the role query again on every call.
			if (map.get(controller.getAccesstoken()).get(sqlmodelname_key).isEmpty()) {
				Rows rs = controller.dbConnect
						.runSqlQuery("select distinct t2.table_name from sys_userrole t1 inner join sys_role_datalimit t2 on t1.roleid=t2.roleid where t1.siteid='"
								+ controller.siteid + "' and t1.userid='" + controller.userid + "'");
				for (Row r : rs) {
					// Only tables that follow "from" are picked up, and tables reached only
					// through "join" are not limited.
					if (sql_LowerCase.contains("from " + r.getString("table_name").toLowerCase() + " ")) {
						map.get(controller.getAccesstoken()).get(sqlmodelname_key).add(r.getString("table_name").toLowerCase());
					}
				}
			}
			// The list is copied inside the lock so the loop below can run without holding it.
			table_names = new ArrayList<String>(map.get(controller.getAccesstoken()).get(sqlmodelname_key));
		}
		for (String table_name : table_names) {
			RowsMap rowsMap;
			// Rule rows are loaded once per token. This check happens outside the lock, so two
			// threads may both query, and the last put wins.
			if (useriddatalimitRowsMap.containsKey(controller.getAccesstoken())) {
				rowsMap = useriddatalimitRowsMap.get(controller.getAccesstoken());
			} else {
				rowsMap = controller.dbConnect
						.runSqlQuery(
								"select distinct t2.sqlstr,t2.table_name from sys_userrole t1 inner join sys_role_datalimit t2 on t1.roleid=t2.roleid where t1.siteid='"
										+ controller.siteid + "' and t1.userid='" + controller.userid + "'")
						.toRowsMap("table_name");
				useriddatalimitRowsMap.put(controller.getAccesstoken(), rowsMap);
			}
			if (rowsMap.containsKey(table_name) && rowsMap.get(table_name).isNotEmpty()
					&& sql_LowerCase.contains("from " + table_name + " ")) {
				// Rules are ORed onto "1=2". With rules "a=1" and "b=:userid" and userid 1503, the
				// result is "1=2 or (a=1) or (b=1503)". If every sqlstr is blank, the where stays
				// "1=2" and the subquery yields no rows.
				String where = "1=2";
				for (Row row : rowsMap.get(table_name)) {
					String sqlstr = row.getString("sqlstr").trim();
					if (!sqlstr.equals("")) {
						if (sqlstr.contains(":hrid")) {
							// String.replace substitutes every occurrence of the placeholder with
							// the controller value in decimal text.
							sqlstr = sqlstr.replace(":hrid", String.valueOf(controller.hrid));
						}
						if (sqlstr.contains(":userid")) {
							sqlstr = sqlstr.replace(":userid", String.valueOf(controller.userid));
						}
						if (sqlstr.contains(":sys_enterpriseid")) {
							sqlstr = sqlstr.replace(":sys_enterpriseid", String.valueOf(controller.sys_enterpriseid));
						}
						if (sqlstr.contains(":departmentid")) {
							sqlstr = sqlstr.replace(":departmentid", String.valueOf(controller.departmentid));
						}
						if (sqlstr.contains(":subuserids")) {
							ArrayList<Long> sublist = User.getSubUserIds(controller);
							sublist.add(controller.userid);
							// The current user is appended so the list is never empty, and "[3,
							// 1503]" becomes "(3, 1503)" for an IN clause.
							sqlstr = sqlstr.replace(":subuserids", sublist.toString().replace("[", "(").replace("]", ")"));
						}
						if (sqlstr.contains(":subhrids")) {
							ArrayList<Long> sublist = User.getSubHrIds(controller);
							sublist.add(controller.hrid);
							sqlstr = sqlstr.replace(":subhrids", sublist.toString().replace("[", "(").replace("]", ")"));
						}
						if (sqlstr.contains(":subsys_enterpriseids")) {
							// Enterprise ids come from trade-field rows belonging to the user's
							// hrid and subordinate hrids.
							ArrayList<Long> subhridlist = User.getSubHrIds(controller);
							subhridlist.add(controller.hrid);
							SQLFactory sqlFactory;
							sqlFactory = new SQLFactory(
									"sql:select distinct sys_enterpriseid from sys_enterprise_tradefield where siteid='" + controller.siteid
											+ "' and hrid in $hrids$");
							sqlFactory.addParameter_in("hrids", subhridlist);
							ArrayList<Long> sublist = controller.dbConnect.runSqlQuery(sqlFactory.getSQL())
									.toArrayList("sys_enterpriseid", new ArrayList<Long>());
							if (sublist.isEmpty()) {
								// With no enterprises found, "(null)" keeps the IN clause valid
								// while matching nothing.
								sqlstr = sqlstr.replace(":subsys_enterpriseids", "(null)");
							} else {
								sqlstr = sqlstr.replace(":subsys_enterpriseids", sublist.toString().replace("[", "(").replace("]", ")"));
							}
						}
						if (sqlstr.contains(":subdepartmentids")) {
							ArrayList<Long> sublist = Department.getSubDepartmentIds(controller, controller.departmentid);
							sublist.add(controller.departmentid);
							sqlstr = sqlstr.replace(":subdepartmentids", sublist.toString().replace("[", "(").replace("]", ")"));
						}
						where = where + " or (" + sqlstr + ")";
					}
				}

				// The subquery reads the whole table filtered by the combined rules.
				String s = " select * from " + table_name + " where (" + where + ")";
				// If the text contains "union", every "from name " is replaced. Otherwise only the
				// first one is.
				if (sql_LowerCase.contains("union")) {
					// The alias decision is cached per statement key, not per table, so the first
					// table probed for a key decides for all of them.
					if (needAliasTableNameSqlmodelname_keyList.containsKey(sqlmodelname_key)) {
						if (needAliasTableNameSqlmodelname_keyList.get(sqlmodelname_key)) {
							sql = sql.replaceAll("(?i)from " + table_name + " ", "from (" + s + ") as " + table_name + " ");
						} else {
							sql = sql.replaceAll("(?i)from " + table_name + " ", "from (" + s + ") ");
						}
					} else {
						// The probe runs the rewritten statement with "and 1=2" added, so it
						// returns no rows. Success means the unaliased form works and is recorded
						// as false.
						try {
							controller.dbConnect.runSqlQuery(
									sql.replaceAll("(?i)from " + table_name + " ", "from (" + s + " and 1=2) "));
							needAliasTableNameSqlmodelname_keyList.put(sqlmodelname_key, false);
							sql = sql.replaceAll("(?i)from " + table_name + " ", "from (" + s + ") ");

						} catch (Exception e) {
							// On the derived-table alias error or a syntax error, the subquery is
							// aliased with the original table name and true is recorded. Any other
							// error propagates.
							if (e.getMessage().contains("Every derived table must have its own alias") || e.getMessage().contains("error in your SQL syntax")) {
								sql = sql.replaceAll("(?i)from " + table_name + " ", "from (" + s + ") as " + table_name + " ");
								needAliasTableNameSqlmodelname_keyList.put(sqlmodelname_key, true);
							} else {
								throw e;
							}
						}
					}
				} else {
					// Same probe-and-cache logic as the union branch, but only the first
					// occurrence is replaced.
					if (needAliasTableNameSqlmodelname_keyList.containsKey(sqlmodelname_key)) {
						if (needAliasTableNameSqlmodelname_keyList.get(sqlmodelname_key)) {
							sql = sql.replaceFirst("(?i)from " + table_name + " ", "from (" + s + ") as " + table_name + " ");
						} else {
							sql = sql.replaceFirst("(?i)from " + table_name + " ", "from (" + s + ") ");
						}
					} else {
						try {
							controller.dbConnect
									.runSqlQuery(sql.replaceFirst("(?i)from " + table_name + " ", "from (" + s + " and 1=2) "));
							needAliasTableNameSqlmodelname_keyList.put(sqlmodelname_key, false);
							sql = sql.replaceFirst("(?i)from " + table_name + " ", "from (" + s + ") ");
						} catch (Exception e) {
							if (e.getMessage().contains("Every derived table must have its own alias") || e.getMessage().contains("error in your SQL syntax")) {
								sql = sql.replaceFirst("(?i)from " + table_name + " ", "from (" + s + ") as " + table_name + " ");
								needAliasTableNameSqlmodelname_keyList.put(sqlmodelname_key, true);
							} else {
								throw e;
							}
						}
					}
				}

			}
		}

		return sql;
	}

	/**
	 * Statement key to whether the derived table needs "as name". It is shared by all tokens and
	 * never cleared.
	 */
	private static ConcurrentHashMap<String, Boolean> needAliasTableNameSqlmodelname_keyList = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Dropping both token-keyed caches makes the next call for that token reload table matches and
	 * rule rows.
	 */
	public static void cleanPool(String token) throws YosException {
		map.remove(token);
		useriddatalimitRowsMap.remove(token);
	}
}
