/*
 * Builds SELECT statements for one base table and runs them through the DBConnect. Callers first
 * add selected columns per alias, joins to tables or to other QuerySQL subqueries, formula
 * columns, group-by and order-by entries. getSQL then turns that state into SQL text: it resolves
 * join conditions against cached column lists, wraps the base table in role data-limit rules when
 * a controller token is present, and applies the request's column filters and sort. Next,
 * addPageSQLStr appends ordering and paging. Several static maps are shared by all instances:
 * field metadata per API, data-limit rows per token, large row counts per hour, and paged builders
 * per token and API.
 */
package common.data;

import beans.department.Department;
import beans.user.User;

import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.Controller;
import common.YosException;
import common.data.db.DBConnect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import restcontroller.sysmanage.develop.appregistry.appregistry_table;

import utility.tools.Encryption;

/**
 * Extends BaseSQL parameterised with itself so inherited chained setters return QuerySQL;
 * Cloneable backs the clone used to probe a subquery's columns.
 */
public class QuerySQL extends BaseSQL<QuerySQL> implements Cloneable {
    /**
     * Zero in pageSize or pageNumber means no paging; both must be above zero for addPageSQLStr
     * and the client filters to act.
     */
    private int pageSize = 0;
    private int pageNumber = 0;
    /**
     * Copy of the size given to setPage; query(int) later changes pageSize but leaves this value
     * alone.
     */
    public int pageSize_s = 0;
    /**
     * Keys are table aliases and values are bare column names; the constructors create the base
     * alias entry so addQueryFields and getSQL can look it up.
     */
    private HashMap<String, ArrayList<String>> queryfieldnames = new HashMap<>();
    private ArrayList<String> orderbylist = new ArrayList<>();
    /**
     * Output column name mapped to a raw SQL expression, emitted in getSQL as "(expr) as name".
     */
    private HashMap<String, String> formulafieldMap = new HashMap<>();

    protected QuerySQL(Controller controller, String tablename) throws YosException {
        super(controller, tablename);
        // An empty list under the base alias tells getSQL to select every column of the base
        // table.
        queryfieldnames.put(table_alias, new ArrayList<>());
    }

    protected QuerySQL(Controller controller, String tablename, String... fieldnames) throws YosException {
        super(controller, tablename);
        queryfieldnames.put(table_alias, new ArrayList<>());
        addQueryFields(fieldnames);
    }

    protected QuerySQL(DBConnect dbConnect, String tablename) throws YosException {
        super(dbConnect, tablename);
        queryfieldnames.put(table_alias, new ArrayList<>());
    }

    protected QuerySQL(DBConnect dbConnect, String tablename, String... fieldnames) throws YosException {
        super(dbConnect, tablename);
        queryfieldnames.put(table_alias, new ArrayList<>());
        addQueryFields(fieldnames);
    }

    /**
     * The fields already added move with the alias; an entry already stored under the new alias
     * name is replaced by this list.
     */
    public QuerySQL setTableAlias(String table_alias) {
        ArrayList<String> list = queryfieldnames.get(this.table_alias);
        queryfieldnames.remove(this.table_alias);
        queryfieldnames.put(table_alias, list);
        this.table_alias = table_alias;
        return this;
    }

    /**
     * Defaults to true; false makes getSQL read the base table directly instead of the data-limit
     * subquery.
     */
    public QuerySQL setRoleDataLimit(boolean withroledatalimit) {
        this.withroledatalimit = withroledatalimit;
        return this;
    }

    /**
     * A qualified name such as "o.amount" is stored as field "amount" under alias "o", and only
     * the first two dot-separated parts are used; bare names go under the current base alias.
     * Names already present are skipped, so repeated calls do not duplicate columns.
     */
    public QuerySQL addQueryFields(String... fieldnames) {
        for (String fieldname : fieldnames) {
            if (fieldname.contains(".")) {
                String[] c = fieldname.split("\\.");
                String t = c[0];
                String f = c[1];
                if (!queryfieldnames.containsKey(t))
                    queryfieldnames.put(t, new ArrayList<>());
                if (!queryfieldnames.get(t).contains(f))
                    queryfieldnames.get(t).add(f);
            } else {
                if (!queryfieldnames.get(table_alias).contains(fieldname))
                    queryfieldnames.get(table_alias).add(fieldname);
            }
        }
        return this;
    }

    public QuerySQL addQueryFields(ArrayList<String> fieldnames) {
        return this.addQueryFields(fieldnames.toArray(new String[]{}));
    }

    /**
     * Adding the same column_name again replaces the earlier formula.
     */
    public QuerySQL addQueryFields(String column_name, String formula) {
        formulafieldMap.put(column_name, formula);
        return this;
    }

    /**
     * joinlist keeps insertion order, and getSQL emits joins in that order; the maps are keyed by
     * link name, so a repeated link name keeps only its last settings.
     */
    private ArrayList<String> joinlist = new ArrayList<>();
    private HashMap<String, BaseClass.JOINTYPE> linkjointypeMap = new HashMap<>();
    private HashMap<String, String> linktablenameMap = new HashMap<>();
    private HashMap<String, String> linkconditionMap = new HashMap<>();

    /**
     * The condition is space-padded by conditionHander, and the joined table's columns are loaded
     * once into tableColumnNames so getSQL can qualify its bare column names.
     */
    public QuerySQL addJoinTable(BaseClass.JOINTYPE jointype, String tablename, String linkname, String condition) throws YosException {
        joinlist.add(linkname);
        linkjointypeMap.put(linkname, jointype);
        linktablenameMap.put(linkname, tablename);
        linkconditionMap.put(linkname, conditionHander(condition));
        if (!tableColumnNames.containsKey(tablename))
            tableColumnNames.put(tablename, getTableColumnNames(tablename));
        return this;
    }

    public QuerySQL addJoinTable(BaseClass.JOINTYPE jointype, String tablename, String linkname, String condition, String... fieldnames) throws YosException {
        joinlist.add(linkname);
        linkjointypeMap.put(linkname, jointype);
        linktablenameMap.put(linkname, tablename);
        linkconditionMap.put(linkname, conditionHander(condition));
        ArrayList<String> linkfieldnames = new ArrayList<>();
        // Bare names get the link alias, so "name" joined as "d" becomes "d.name" and lands under
        // key "d" in queryfieldnames.
        for (String fieldname : fieldnames) {
            if (!fieldname.contains("."))
                fieldname = linkname + "." + fieldname;
            if (!linkfieldnames.contains(fieldname))
                linkfieldnames.add(fieldname);
        }
        this.addQueryFields(linkfieldnames);
        if (!tableColumnNames.containsKey(tablename))
            tableColumnNames.put(tablename, getTableColumnNames(tablename));
        return this;
    }


    public QuerySQL addJoinTable(BaseClass.JOINTYPE jointype, QuerySQL querySQL, String linkname, String condition) throws YosException {
        // setWithOutOrderBy changes the passed builder so its SQL has no order by or paging, and
        // the parenthesised SQL text then serves as both the table name and the tableColumnNames
        // key.
        String tablename = "(" + querySQL.setWithOutOrderBy().getSQL() + ")";
        joinlist.add(linkname);
        linkjointypeMap.put(linkname, jointype);
        linktablenameMap.put(linkname, tablename);
        linkconditionMap.put(linkname, conditionHander(condition));
        try {
            // A clone run with " 1=2 " returns no rows but still reports the subquery's field
            // list.
            if (!tableColumnNames.containsKey(tablename))
                tableColumnNames.put(tablename, querySQL.clone().setWhere(" 1=2 ").query().getFieldList());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is rethrown as a YosException carrying only the message.
            throw new YosException(e.getMessage());
        }
        return this;
    }

    public QuerySQL addJoinTable(BaseClass.JOINTYPE jointype, QuerySQL querySQL, String linkname, String condition, String... fieldnames) throws YosException {
        String tablename = "(" + querySQL.setWithOutOrderBy().getSQL() + ")";
        joinlist.add(linkname);
        linkjointypeMap.put(linkname, jointype);
        linktablenameMap.put(linkname, tablename);
        linkconditionMap.put(linkname, conditionHander(condition));
        ArrayList<String> linkfieldnames = new ArrayList<>();
        for (String fieldname : fieldnames) {
            if (!fieldname.contains("."))
                fieldname = linkname + "." + fieldname;
            if (!linkfieldnames.contains(fieldname))
                linkfieldnames.add(fieldname);
        }
        this.addQueryFields(linkfieldnames);
        try {
            if (!tableColumnNames.containsKey(tablename))
                tableColumnNames.put(tablename, querySQL.clone().setWhere(" 1=2 ").query().getFieldList());
        } catch (Exception e) {
            e.printStackTrace();
            throw new YosException(e.getMessage());
        }
        return this;
    }

    private ArrayList<String> groupbyList = new ArrayList<>();
    private boolean isgroupby = false;

    /**
     * Any call turns grouping on, even with no formulas; getSQL then groups by every selected
     * field when the list is empty.
     */
    public QuerySQL addGroupBy(String... groupformulas) {
        isgroupby = true;
        groupbyList.addAll(Arrays.asList(groupformulas));
        return this;
    }

    /**
     * Ignored when the request supplies pageSorting (not empty and not "''"), so the client's sort
     * takes precedence.
     */
    public QuerySQL setOrderBy(String... orderbys) {
        if (controller == null || controller.pageSorting == null
                || controller.pageSorting.equals("") || controller.pageSorting.equals("''"))
            orderbylist.addAll(Arrays.asList(orderbys));
        return this;
    }

    public QuerySQL setPage(int pageSize, int pageNumber) {
        // Client sorting replaces any order set earlier; setOrderBy calls made afterwards are
        // skipped for the same reason.
        if (controller != null && controller.pageSorting != null
                && !controller.pageSorting.equals("") && !controller.pageSorting.equals("''")) {
            orderbylist.clear();
            orderbylist.add(controller.pageSorting);
        }
        this.pageSize = pageSize;
        this.pageSize_s = pageSize;
        this.pageNumber = pageNumber;
        return this;
    }

    /**
     * Written by getSQL and read by addPageSQLStr; it stays empty for grouped queries, which sends
     * MySQL paging down the SQL_CALC_FOUND_ROWS branch.
     */
    private String rowcountsql = "";

    public String getSQL() throws YosException {
        // Reset so a grouped rebuild does not reuse the count SQL from an earlier call.
        rowcountsql = "";
        String fields_str = "";
        StringBuilder jointable_str = new StringBuilder();
        // "(1=1)" lets every later condition be appended uniformly with " and ".
        StringBuilder where_str = new StringBuilder(" where (1=1) ");
        if (!isgroupby && queryfieldnames.containsKey(table_alias) && queryfieldnames.get(table_alias).isEmpty())
            this.addQueryFields(tableColumnNames.get(tablename));
        // When the base table has the column named by getdataversioncolumnname, it is always
        // selected unless grouping.
        if (!isgroupby && tableColumnNames.get(tablename).contains(getdataversioncolumnname(tablename)))
            this.addQueryFields(getdataversioncolumnname(tablename));
        // With "t1" holding [id,name] and "d" holding [dname] this yields "t1.id,t1.name,d.dname";
        // HashMap order decides which alias comes first.
        for (String tablekey : queryfieldnames.keySet())
            for (String fieldname : queryfieldnames.get(tablekey))
                fields_str = fields_str.equals("") ? tablekey + "." + fieldname : fields_str + "," + tablekey + "." + fieldname;
        // For a condition "deptid=:deptid" on link "d" over base alias "t1": the padded form "
        // deptid = :deptid " has ":deptid" turned into "t1.deptid" and then " deptid " into "
        // d.deptid ", giving " d.deptid = t1.deptid ".
        for (String linkname : joinlist) {
            String linktablename = linktablenameMap.get(linkname);
            String linkcondition = parameterDo(linkconditionMap.getOrDefault(linkname, ""));
            BaseClass.JOINTYPE jointype = linkjointypeMap.get(linkname);
            for (String tablefield : tableColumnNames.get(tablename))
                linkcondition = linkcondition.replaceAll(":" + tablefield, table_alias + "." + tablefield);
            for (String linktablefield : tableColumnNames.get(linktablename))
                if (linkcondition.contains(" " + linktablefield + " "))
                    linkcondition = linkcondition.replaceAll(" " + linktablefield + " ", " " + linkname + "." + linktablefield + " ");
            // The join type enum's toString text is placed directly before "join".
            jointable_str.append(" ").append(jointype.toString()).append(" join ").append(linktablename).append(" as ").append(linkname).append(" on ").append(linkcondition);
        }
        for (String column_name : formulafieldMap.keySet())
            fields_str = fields_str.equals("") ? "(" + formulafieldMap.get(column_name) + ") as " + column_name : fields_str + ",(" + formulafieldMap.get(column_name) + ") as " + column_name;
        // Falls back to "*" when nothing was selected, for example a group-by query with no fields
        // or formulas.
        fields_str = fields_str.equals("") ? "*" : fields_str;
        // Runs before the where loop, so conditions it adds through setWhere can take part in this
        // statement.
        this.clientFieldFilterAndSort(fields_str, jointable_str.toString());
        for (String where : wherelist) {
            where_str.append(" and ").append(this.parameterDo(where));
        }
        StringBuilder groupby_str = new StringBuilder();
        if (isgroupby) {
            if (groupbyList.isEmpty())
                for (String tkey : queryfieldnames.keySet())
                    for (String f : queryfieldnames.get(tkey))
                        groupbyList.add(tkey + "." + f);
            for (String groupby : groupbyList)
                (groupby_str.toString().equals("") ? groupby_str.append(" group by ") : groupby_str.append(", ")).append(groupby);
        }
        String sql_str = "";
        // Data limits apply only with the flag on, a controller present and a non-empty access
        // token; the base table is then replaced by addRoleDataLimit's subquery.
        if (this.withroledatalimit && controller != null && !controller.getAccesstoken().equals("")) {
            sql_str = "select " + fields_str + " from " + this.addRoleDataLimit() + jointable_str + where_str + groupby_str;
            // pagecount is CEILING(count/(pageSize*1.0)), so 25 rows at pageSize 10 gives 2.5 and
            // rounds up to 3.
            if (groupby_str.toString().equals(""))
                rowcountsql = "select count(0) as rowscount, CEILING(count(0)/(" + pageSize + "*1.0)) pagecount from " + this.addRoleDataLimit() + jointable_str + where_str;
        } else {
            sql_str = "select " + fields_str + " from " + tablename + " as " + table_alias + jointable_str + where_str + groupby_str;
            if (groupby_str.toString().equals(""))
                rowcountsql = "select count(0) as rowscount, CEILING(count(0)/(" + pageSize + "*1.0)) pagecount from " + tablename + " as " + table_alias + jointable_str + where_str + groupby_str;
        }
        return this.addPageSQLStr(sql_str);
    }

    /**
     * Keyed by "apiId-version" and shared by every instance; each value maps a result column name
     * to its FieldMeta from a zero-row probe query.
     */
    private static ConcurrentHashMap<String, HashMap<String, FieldMeta>> FieldsMetaMap = new ConcurrentHashMap<>();

    // Applies the client's table column filters and simple sort for paged queries on registered tables
    private void clientFieldFilterAndSort(String fields_str, String jointable_str) throws YosException {
        // Only paged requests with a controller are affected; fastjson's getLongValue gives 0 for
        // a missing tableid, which skips everything.
        if (pageNumber > 0 && pageSize > 0 && controller != null) {
            long tableid = controller.content.getLongValue("tableid");
            if (tableid > 0) {
                String FieldsMetaMapKey = controller.requestAPI.getId() + "-" + controller.requestAPI.getVersion();
                // The first paged query of an API caches the metadata, and later queries of the
                // same API reuse it.
                if (!FieldsMetaMap.containsKey(FieldsMetaMapKey))
                    FieldsMetaMap.put(FieldsMetaMapKey, controller.dbConnect.runSqlQuery("select " + fields_str + " from " + tablename + " as " + table_alias + jointable_str + " where 1=2").getFieldMetaMap());
                // Expected request shape is {"where":{"tablefilter":{"column":"value"}}}.
                if (controller.content.containsKey("where") && controller.content.getJSONObject("where").containsKey("tablefilter")) {
                    JSONObject tablefilter = controller.content.getJSONObject("where").getJSONObject("tablefilter");
                    for (String columnname : tablefilter.keySet()) {
                        String filtervalue = tablefilter.getString(columnname);
                        // Empty values and columns absent from the probed metadata are ignored.
                        if (!filtervalue.equals("") && FieldsMetaMap.get(FieldsMetaMapKey).containsKey(columnname)) {
                            // Filter mode comes from the registered table settings for this site,
                            // table and column; 0 or less disables filtering.
                            int filter = appregistry_table.getTableColFilter(controller.siteid, tableid, columnname);
                            if (filter > 0) {
                                // The alias recorded in the metadata qualifies the column; this
                                // local shadows the table_alias field.
                                String table_alias = FieldsMetaMap.get(FieldsMetaMapKey).get(columnname).getTable_alias();
                                Class fieldclazztype = FieldsMetaMap.get(FieldsMetaMapKey).get(columnname).getFieldtype();
                                if (fieldclazztype == Integer.class || fieldclazztype == Long.class
                                        || fieldclazztype == Float.class || fieldclazztype == Double.class
                                        || fieldclazztype == Date.class) {
                                    // For numeric and date columns, mode 1 tests equality after
                                    // removing the first "=".
                                    if (filter == 1)
                                        setWhere(table_alias + "." + columnname + "=" + SQLFactory.toSQLValue(filtervalue.replaceFirst("=", "")));
                                    else if (filter == 2) {
                                        // ">=" and "<=" are checked before ">" and "<", so ">=100"
                                        // becomes col>=100 rather than col>"=100".
                                        if (filtervalue.startsWith(">="))
                                            setWhere(table_alias + "." + columnname + ">=" + SQLFactory.toSQLValue(filtervalue.replaceFirst(">=", "")));
                                        else if (filtervalue.startsWith("<="))
                                            setWhere(table_alias + "." + columnname + "<=" + SQLFactory.toSQLValue(filtervalue.replaceFirst("<=", "")));
                                        else if (filtervalue.startsWith(">"))
                                            setWhere(table_alias + "." + columnname + ">" + SQLFactory.toSQLValue(filtervalue.replaceFirst(">", "")));
                                        else if (filtervalue.startsWith("<"))
                                            setWhere(table_alias + "." + columnname + "<" + SQLFactory.toSQLValue(filtervalue.replaceFirst("<", "")));
                                        else
                                            setWhere(table_alias + "." + columnname + "=" + SQLFactory.toSQLValue(filtervalue.replaceFirst("=", "")));
                                    }
                                } else {
                                    // For other types, mode 1 is an exact match with a leading "="
                                    // stripped and quotes doubled; mode 2 is a like '%value%'
                                    // search.
                                    if (filter == 1)
                                        setWhere(table_alias + "." + columnname + "='" + filtervalue.replaceFirst("^=", "").replace("'", "''") + "'");
                                    else if (filter == 2)
                                        setWhere(table_alias + "." + columnname + " like '%" + filtervalue.replace("'", "''") + "%'");
                                }
                            }
                        }
                    }
                }
                // Shape {"field": true|false}: true sorts ascending, false descending; each
                // accepted field clears the list, so only the last one in key order remains.
                if (controller.content.containsKey("simplesort")) {
                    JSONObject simplesortObject = controller.content.getJSONObject("simplesort");
                    for (String fieldname : simplesortObject.keySet())
                        if (FieldsMetaMap.get(FieldsMetaMapKey).containsKey(fieldname) && appregistry_table.getTableColSortable(controller.siteid, tableid, fieldname)) {
                            orderbylist.clear();
                            String table_alias = FieldsMetaMap.get(FieldsMetaMapKey).get(fieldname).getTable_alias();
                            orderbylist.add(table_alias + "." + fieldname + (simplesortObject.getBooleanValue(fieldname) ? " asc" : " desc"));
                        }
                }
            }
        }
    }

    /**
     * Builds the base-table source from the user's role rules, OR-ed onto "1=2" so the rules alone
     * decide which rows pass.
     */
    private String addRoleDataLimit() throws YosException {
        String where_str = "1=2";
        // Rules are loaded once per access token and grouped by table name;
        // cleanDataLimitRowsMapPool drops them so they are reloaded.
        if (!tokendatalimitRowsMap.containsKey(controller.getAccesstoken()))
            tokendatalimitRowsMap.put(controller.getAccesstoken(), controller.dbConnect.runSqlQuery("select distinct t2.sqlstr,t2.table_name from sys_userrole t1 inner join sys_role_datalimit t2 on t1.roleid=t2.roleid where t1.siteid='" + controller.siteid + "' and t1.userid='" + controller.userid + "'").toRowsMap("table_name"));
        Rows limitSqlRows = tokendatalimitRowsMap.get(controller.getAccesstoken()).get(tablename);
        for (Row limitSqlRow : limitSqlRows) {
            String sqlstr = limitSqlRow.getString("sqlstr").trim();
            if (!sqlstr.equals("")) {
                // Placeholders take the current controller's ids as plain text.
                sqlstr = sqlstr.replace(":hrid", String.valueOf(controller.hrid));
                sqlstr = sqlstr.replace(":userid", String.valueOf(controller.userid));
                sqlstr = sqlstr.replace(":sys_enterpriseid", String.valueOf(controller.sys_enterpriseid));
                sqlstr = sqlstr.replace(":departmentid", String.valueOf(controller.departmentid));
                if (sqlstr.contains(":subhrids")) {
                    ArrayList<Long> sublist = User.getSubHrIds(controller);
                    sublist.add(controller.hrid);
                    // The user's own id is added, and the list's text [3, 7] becomes (3, 7) for
                    // use after "in".
                    sqlstr = sqlstr.replace(":subhrids", sublist.toString().replace("[", "(").replace("]", ")"));
                }
                if (sqlstr.contains(":subuserids")) {
                    ArrayList<Long> sublist = User.getSubUserIds(controller);
                    sublist.add(controller.userid);
                    sqlstr = sqlstr.replace(":subuserids", sublist.toString().replace("[", "(").replace("]", ")"));
                }
                if (sqlstr.contains(":subsys_enterpriseids")) {
                    ArrayList<Long> subhridlist = User.getSubHrIds(controller);
                    subhridlist.add(controller.hrid);
                    SQLFactory sqlFactory = new SQLFactory("sql:select distinct sys_enterpriseid from sys_enterprise_tradefield where siteid='" + controller.siteid + "' and hrid in $hrids$");
                    sqlFactory.addParameter_in("hrids", subhridlist);
                    ArrayList<Long> sublist = controller.dbConnect.runSqlQuery(sqlFactory.getSQL()).toArrayList("sys_enterpriseid", new ArrayList<Long>());
                    // With no enterprises found, "(null)" keeps the "in" clause valid SQL while
                    // matching no rows.
                    if (sublist.isEmpty())
                        sqlstr = sqlstr.replace(":subsys_enterpriseids", "(null)");
                    else
                        sqlstr = sqlstr.replace(":subsys_enterpriseids", sublist.toString().replace("[", "(").replace("]", ")"));
                }
                if (sqlstr.contains(":subdepartmentids")) {
                    ArrayList<Long> sublist = Department.getSubDepartmentIds(controller, controller.departmentid);
                    sublist.add(controller.departmentid);
                    sqlstr = sqlstr.replace(":subdepartmentids", sublist.toString().replace("[", "(").replace("]", ")"));
                }
                // Two rules give "1=2 or (r1) or (r2)".
                where_str = where_str + " or (" + sqlstr + ")";
            }
        }
        // Without usable rules the plain table is returned, with "as alias" only when the alias
        // differs from the table name.
        if (where_str.equals("1=2"))
            if (tablename.equals(table_alias))
                return tablename;
            else
                return tablename + " as " + table_alias;
        else
            return "(select * from " + tablename + " where " + where_str + ") as " + table_alias;
    }

    /**
     * Row-count results keyed by access token plus count SQL, shared by all instances;
     * queryCountHour records the hour of day when the map was last cleared.
     */
    private static ConcurrentHashMap<String, Row> queryCountMap = new ConcurrentHashMap<>();
    private static int queryCountHour = 0;

    /**
     * Appends ordering and paging to the statement from getSQL; with withoutorderby set, the
     * statement is returned untouched.
     */
    private String addPageSQLStr(String sql_str) throws YosException {
        if (!withoutorderby) {
            String orderby_str = "";
            for (String orderby : orderbylist)
                orderby_str = orderby_str.equals("") ? orderby : orderby_str + "," + orderby;
            // With no explicit order, the table's unique column gives paging a stable order.
            orderby_str = orderby_str.equals("") ? table_alias + "." + uniquecolumnname : orderby_str;
            if (pageNumber > 0 && pageSize > 0) {
                if (dbConnect.getDBProduct().equals("MySQL")) {
                    if (!rowcountsql.equals("")) {
                        // A change in the hour of day empties the whole count cache.
                        if (queryCountHour != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                            queryCountHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                            queryCountMap.clear();
                        }
                        Row countrow = null;
                        String queryCountKey = (controller != null ? controller.getAccesstoken() : "") + rowcountsql;
                        if (controller != null && queryCountMap.containsKey(queryCountKey))
                            countrow = queryCountMap.get(queryCountKey);
                        else
                            countrow = dbConnect.runSqlQuery(0, rowcountsql);
                        long rowscount = countrow.getLong("rowscount");
                        // Read as BigDecimal because CEILING over a decimal division does not come
                        // back as an integer.
                        long pagecount = countrow.getBigDecimal("pagecount").longValue();
                        // Only counts above 10000 are cached, so smaller results are recounted on
                        // every request.
                        if (rowscount > 10000 && controller != null && !queryCountMap.containsKey(queryCountKey))
                            queryCountMap.put(queryCountKey, countrow);
                        // The first "select", in any case, gains constant columns; with 25 rows, 3
                        // pages, page 2 and size 10 this adds "25 as total,3 as pageTotal,2 as
                        // pageNumber,10 as pageSize," and "limit 10,10".
                        sql_str = sql_str.replaceFirst("(?i)select", "select " + rowscount + " as total," + pagecount + " as pageTotal," + pageNumber + " as pageNumber," + pageSize + " as pageSize,");
                        sql_str += " order by " + orderby_str + " limit " + ((pageNumber - 1) * pageSize) + "," + pageSize;
                    } else {
                        // Grouped queries have no count SQL; SQL_CALC_FOUND_ROWS lets MySQL
                        // compute the unlimited row count, readable through FOUND_ROWS().
                        sql_str = sql_str.replaceFirst("(?i)select", "select SQL_CALC_FOUND_ROWS " + pageNumber + " as pageNumber," + pageSize + " as pageSize,");
                        sql_str += " order by " + orderby_str + " limit " + ((pageNumber - 1) * pageSize) + "," + pageSize;
                    }
                } else {
                    // Other databases number rows with ROW_NUMBER inside a CTE, join a one-row
                    // total and pageTotal, and keep rowindex in ((page-1)*size, page*size], so
                    // page 2 at size 10 gives rows 11 to 20.
                    sql_str = sql_str.replaceFirst("(?i)select", "with p2dbconnectstring as (select ROW_NUMBER()over(order by " + orderby_str + " )rowindex,");
                    sql_str += " )select * from p2dbconnectstring t1 inner join (select count(0)total,CEILING(count(0)/(" + pageSize + "*1.0)) pageTotal from p2dbconnectstring) t2 on 1=1 where rowindex>(" + pageNumber + "-1)*" + pageSize + " and rowindex<=" + pageNumber + "*" + pageSize;
                }
            } else if (!isgroupby) {
                // Unpaged grouped queries get no order by at all.
                sql_str += " order by " + orderby_str;
            }
        }
        return sql_str;
    }

    private boolean withroledatalimit = true;
    /**
     * Day of month on which QuerySQLMap was last cleared.
     */
    private static int day = 0;

    public Rows query() throws YosException {
        // For paged controller queries, this builder is stored under the MD5 of token, "_" and the
        // API version name, and that key is set on rows.listqueryid; the same token and API
        // overwrite the earlier entry, and a new day of month empties the map.
        Rows rows = dbConnect.runSqlQuery(this.getSQL());
        if (controller != null && pageSize > 0 && pageNumber > 0) {
            int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            if (day != today) {
                QuerySQLMap.clear();
                day = today;
            }
            String listqueryid = Encryption.Encode_MD5(controller.getAccesstoken() + "_" + controller.requestAPI.getApi().apiversion().getName());
            QuerySQLMap.put(listqueryid, this);
            rows.listqueryid = listqueryid;
        }
        return rows;
    }

    /**
     * Fetches the single row at position rowindex of the ordered result by paging with size 1,
     * which overwrites this builder's paging; without a controller an empty Rows is returned.
     */
    public Rows query(int rowindex) throws YosException {
        Rows rows = new Rows();
        if (controller != null) {
            this.pageSize = 1;
            this.pageNumber = rowindex;
            rows = this.query();
            if (rows.isNotEmpty())
                rows.get(0).put("rowindex", rowindex);
        }
        return rows;
    }

    public static ConcurrentHashMap<String, QuerySQL> QuerySQLMap = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<String, RowsMap> tokendatalimitRowsMap = new ConcurrentHashMap<>();

    /**
     * Drops the cached role rules of one token, so the next data-limited query reloads them.
     */
    public static void cleanDataLimitRowsMapPool(String accesstoken) throws YosException {
        tokendatalimitRowsMap.remove(accesstoken);
    }

    /**
     * Pads the operators - + = > < ( ) with single spaces unless preceded by "." or ":" or
     * followed by "."; "deptid=:deptid" becomes " deptid = :deptid ", which lets getSQL find bare
     * columns as " col ".
     */
    private String conditionHander(String condition) {
        condition = condition.replaceAll("(?<![.:])\\s*([-+=><()])\\s*(?![.])", " $1 ");
        return " " + condition + " ";
    }

    /**
     * Set only through setWithOutOrderBy for subqueries used in joins; it skips ordering and
     * paging in addPageSQLStr.
     */
    private boolean withoutorderby = false;

    private QuerySQL setWithOutOrderBy() {
        withoutorderby = true;
        return this;
    }

    @Override
    public QuerySQL clone() throws CloneNotSupportedException {
        return (QuerySQL) super.clone();
    }

}
