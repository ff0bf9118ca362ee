/*
 * Brings a database schema in line with object definitions discovered by reflection. SchemaInit
 * connects through INFORMATION_SCHEMA and creates the configured database when it is absent, then
 * hands off to ObjectInit. ObjectInit loads the sys_object and sys_objectcols registry rows into
 * two static maps, instantiates every YosObject subtype in package objectregister and passes each
 * to getObjectChangeSQL. That method compares the definition with the registry and queues registry
 * SQL; applydbchanges then appends DDL for tables, columns, unique indexes and primary keys. Every
 * statement goes into one shared list, which runs in a single runSqlUpdate call at the end.
 */
package common.data.db.initialization;

import common.YosException;
import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;
import common.data.SQLFactory;
import common.data.db.DBConnect;
import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObject.ChangeStatus;
import common.data.db.initialization.base.YosObject.UniqueCol;
import common.data.db.initialization.base.YosObjectCol;
import common.parameter.properties;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.reflections.Reflections;

/**
 * Holds only static state and static methods; instances are created solely to pass to SQLFactory.
 */
public class DBInitialization {

    /**
     * Command-line entry point; SchemaInit logs its own failures instead of rethrowing them.
     */
    public static void main(String[] args) throws YosException {
        SchemaInit();
    }

    /**
     * Must run before ObjectInit, because the registry queries there need the database that this
     * step may create.
     */
    public static void SchemaInit() {
        try {
            Properties p = properties.getYosProperties();
            Connection conn =null;
            PreparedStatement statement=null;
            try {
                Class.forName(p.getProperty("system.db.driver"));
                String url=p.getProperty("system.db.url");
                String dbname=url.replaceFirst("^[^/]*//[^/]*/([^?]*).*$","$1");
                // Swaps that segment for INFORMATION_SCHEMA and keeps the query string, so the
                // connection works even before mydb exists.
                url=url.replaceFirst("^([^/]*//[^/]*/)[^?]*","$1INFORMATION_SCHEMA");
                conn = DriverManager.getConnection(url, p.getProperty("system.db.username"), p.getProperty("system.db.password"));
                conn.setAutoCommit(false);
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                statement = conn.prepareStatement("select count(0)as count from INFORMATION_SCHEMA.SCHEMATA where SCHEMA_NAME='"+dbname+"'");
                ResultSet resultSet=statement.executeQuery();
                boolean havedb=false;
                if (resultSet.next()) {
                    havedb =resultSet.getLong("count") >0;
                }
                resultSet.close();
                // A count of zero means no schema with that name exists yet.
                if(havedb==false){
                    statement = conn.prepareStatement("CREATE DATABASE IF NOT EXISTS " +dbname+" DEFAULT CHARACTER SET utf8mb4;");
                    statement.executeUpdate();
                    conn.commit();
                }
             }catch (Exception e){
                e.printStackTrace();
            }finally {
                try {
                    if (statement != null) {
                        statement.close();
                        statement = null;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                try {
                    if (conn != null) {
                        conn.close();
                        conn = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ObjectInit();
        } catch (YosException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each registered table name to its comment, both lowercased; ObjectInit fills it before
     * any comparison runs.
     */
    private static HashMap<String,String> sys_tableMap=new HashMap();
    /**
     * Groups sys_objectcols rows by table_name, giving each table its registered columns.
     */
    private static RowsMap sys_table_colsMap=new RowsMap();

    private static void ObjectInit() throws YosException {
        DBConnect dbConnect=new DBConnect();
        Rows tablerows=dbConnect.runSqlQuery("select table_name,table_comment from sys_object ");
        for (Row row:tablerows){
            // Lowercasing matches the lowercased class name used as the lookup key in
            // getObjectChangeSQL.
            sys_tableMap.put(row.getString("table_name").toLowerCase(),row.getString("table_comment").toLowerCase());
        }
        sys_table_colsMap=dbConnect.runSqlQuery("select * from sys_objectcols").toRowsMap("table_name");
        // Only YosObject subtypes inside package objectregister are picked up.
        Reflections reflections = new Reflections("objectregister");
        Set<Class<? extends YosObject>> subTypes=reflections.getSubTypesOf(YosObject.class);
        ArrayList<String> sqlist=new ArrayList<>();
        for(Class cls:subTypes){
            try {
                // Each subtype needs a no-argument constructor; a class that fails is logged and
                // the rest are still processed.
                Constructor cla = cls.getDeclaredConstructor();
                getObjectChangeSQL((YosObject) cla.newInstance(), sqlist);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When no definition differs from the registry, nothing is executed.
        if(sqlist.size()>0){
            dbConnect.runSqlUpdate(sqlist);
        }
    }

    private static void getObjectChangeSQL(YosObject yosObject,ArrayList<String> sqlist) throws YosException {
        UniqueCol uniqueCol=null;
        // Without a declared unique column, a default one is named after the class, e.g. class
        // Order gets Orderid with the title 数据ID.
        if(yosObject.uniquecolumn()==null){
            uniqueCol=new UniqueCol(yosObject.getClass().getSimpleName()+"id","数据ID");
        }else{
            uniqueCol=yosObject.uniquecolumn();
        }
        ArrayList<YosObjectCol> table_cols=yosObject.table_cols();
        // Appending the key column to the returned list means it is compared, registered and
        // created like any other column.
        table_cols.add(uniqueCol);

        String table_name = yosObject.getClass().getSimpleName().toLowerCase();
        String table_comment=yosObject.table_comment();
        // The table is already registered, so only differences are queued.
        if(sys_tableMap.containsKey(table_name)){
            if(!sys_tableMap.get(table_name).equalsIgnoreCase(table_comment)){//表注释修改了
                SQLFactory modifyTable = new SQLFactory(new DBInitialization(), "表修改");
                modifyTable.addParameter("table_name", table_name);
                modifyTable.addParameter("table_comment", table_comment);
                sqlist.add(modifyTable.getSQL());
            }
            // Indexes the registered columns of this table by column name for the per-column
            // lookups below.
            RowsMap columnRowsMap=sys_table_colsMap.get(table_name).toRowsMap("column_name");
            ArrayList<YosObjectCol> changeColList=new ArrayList<>();
            for(YosObjectCol yosObjectCol:table_cols){
                if(columnRowsMap.containsKey(yosObjectCol.getColumn_name())){
                    Row column=columnRowsMap.get(yosObjectCol.getColumn_name()).get(0);
                    // A column is queued as changed only when its comment, nullability, default or
                    // title differs; comment and title ignore case, the default does not.
                    if(!yosObjectCol.getColumn_comment().equalsIgnoreCase(column.getString("column_comment"))||yosObjectCol.getIs_nullable()!=column.getBoolean("is_nullable")
                            ||!yosObjectCol.getColumn_default().equals(column.getString("column_default"))||!yosObjectCol.getColumn_title().equalsIgnoreCase(column.getString("column_title"))){
                        SQLFactory modifyCol=new SQLFactory(new DBInitialization(),"字段修改");
                        modifyCol.addParameter("table_name",table_name);
                        modifyCol.addParameter("column_name",yosObjectCol.getColumn_name());
                        modifyCol.addParameter("column_title",yosObjectCol.getColumn_title());
                        modifyCol.addParameter("column_default",yosObjectCol.getColumn_default());
                        modifyCol.addParameter("numeric_precision",yosObjectCol.getNumeric_precision());
                        modifyCol.addParameter("numeric_scale",yosObjectCol.getNumeric_scale());
                        modifyCol.addParameter("column_comment",yosObjectCol.getColumn_comment());
                        modifyCol.addParameter("is_nullable",yosObjectCol.getIs_nullable()?1:0);
                        modifyCol.addParameter("savedatalog",yosObjectCol.getSavedatalog()?1:0);
                        modifyCol.addParameter("uniqued",yosObjectCol.getUniqued()?1:0);
                        sqlist.add(modifyCol.getSQL());
                        // C marks the column for modification; applydbchanges still checks the
                        // live schema to choose between add and modify.
                        yosObjectCol.setColstatus(YosObject.ChangeStatus.C);
                        changeColList.add(yosObjectCol);
                    }
                }else{
                    // A defined column with no registry row is registered as new and marked A.
                    SQLFactory insertCol=new SQLFactory(new DBInitialization(),"字段新增");
                    insertCol.addParameter("table_name",table_name);
                    insertCol.addParameter("column_name",yosObjectCol.getColumn_name());
                    insertCol.addParameter("column_title",yosObjectCol.getColumn_title());
                    insertCol.addParameter("column_default",yosObjectCol.getColumn_default());
                    insertCol.addParameter("numeric_precision",yosObjectCol.getNumeric_precision());
                    insertCol.addParameter("numeric_scale",yosObjectCol.getNumeric_scale());
                    insertCol.addParameter("column_type",yosObjectCol.getColumn_type());
                    insertCol.addParameter("column_comment",yosObjectCol.getColumn_comment());
                    insertCol.addParameter("is_nullable",yosObjectCol.getIs_nullable()?1:0);
                    insertCol.addParameter("savedatalog",yosObjectCol.getSavedatalog()?1:0);
                    insertCol.addParameter("uniqued",yosObjectCol.getUniqued()?1:0);
                    insertCol.addParameter("sequence",yosObjectCol.getSequence());
                    sqlist.add(insertCol.getSQL());
                    yosObjectCol.setColstatus(YosObject.ChangeStatus.A);
                    changeColList.add(yosObjectCol);
                }
            }
            // Only the changed or added columns are passed on, together with status C for the
            // table.
            if(!sys_tableMap.get(table_name).equalsIgnoreCase(table_comment)||!changeColList.isEmpty()){//表注释或字段有修改
                applydbchanges(yosObject,ChangeStatus.C, changeColList, sqlist);
            }
        }else if(!sys_tableMap.containsKey(table_name)){
            // Unregistered table: queue the table row, then every column row including the key,
            // then the full create.
            SQLFactory insertTable=new SQLFactory(new DBInitialization(),"表新增");
            insertTable.addParameter("table_name",table_name);
            insertTable.addParameter("table_comment",table_comment);
            insertTable.addParameter("uniquecolumnname",uniqueCol.getColumn_name());
            sqlist.add(insertTable.getSQL());

            for(YosObjectCol yosObjectCol:table_cols){
                SQLFactory insertCol=new SQLFactory(new DBInitialization(),"字段新增");
                insertCol.addParameter("table_name",table_name);
                insertCol.addParameter("column_name",yosObjectCol.getColumn_name());
                insertCol.addParameter("column_title",yosObjectCol.getColumn_title());
                insertCol.addParameter("column_default",yosObjectCol.getColumn_default());
                insertCol.addParameter("numeric_precision",yosObjectCol.getNumeric_precision());
                insertCol.addParameter("numeric_scale",yosObjectCol.getNumeric_scale());
                insertCol.addParameter("column_type",yosObjectCol.getColumn_type());
                insertCol.addParameter("column_comment",yosObjectCol.getColumn_comment());
                insertCol.addParameter("is_nullable",yosObjectCol.getIs_nullable()?1:0);
                insertCol.addParameter("savedatalog",yosObjectCol.getSavedatalog()?1:0);
                insertCol.addParameter("uniqued",yosObjectCol.getUniqued()?1:0);
                insertCol.addParameter("sequence",yosObjectCol.getSequence());
                sqlist.add(insertCol.getSQL());
            }
            // The full column list is passed, so the create statement covers every defined column.
            applydbchanges(yosObject,ChangeStatus.A, table_cols, sqlist);
        }

    }

    /**
     * Appends DDL to sqllist according to tablestatus, then queues registry status resets and, if
     * needed, a primary key.
     */
    private static void applydbchanges(YosObject yosObject,ChangeStatus tablestatus, ArrayList<YosObjectCol> yosObjectCollist, ArrayList<String> sqllist) throws YosException {
        DBConnect dbConnect=new DBConnect();
        // Unlike the registry key, this name keeps the class's original case and is used in all
        // DDL and lookups below.
        String table_name=yosObject.getClass().getSimpleName();
        String table_comment=yosObject.table_comment();
        switch (tablestatus){
            case A:
                StringBuffer stringBuffer=new StringBuffer();
                stringBuffer.append("create table ").append(table_name);
                stringBuffer.append("(");
                for(YosObjectCol yosObjectCol:yosObjectCollist) {
                    String column_name=yosObjectCol.getColumn_name();
                    String column_type=yosObjectCol.getColumn_type().toString();
                    int numeric_precision=yosObjectCol.getNumeric_precision();
                    int numeric_scale=yosObjectCol.getNumeric_scale();
                    String column_default=yosObjectCol.getColumn_default();
                    boolean is_nullable=yosObjectCol.getIs_nullable();
                    String column_comment=yosObjectCol.getColumn_comment();
                    String type=getColumn_type(column_type, numeric_precision, numeric_scale);
                    // Example: column name, varchar, precision 50, empty default, not nullable,
                    // comment Name gives "name varchar(50) not null comment 'Name',".
                    stringBuffer.append(column_name+" "+type+(column_default.equals("")?" ":" default '"+column_default+"' ")+(is_nullable?"null":"not null") +" comment '"+column_comment+"',");
                }
                // Removes the trailing comma; the list always holds at least the key column added
                // in getObjectChangeSQL.
                stringBuffer.replace(stringBuffer.length() - 1, stringBuffer.length(), "");
                stringBuffer.append(")");
                stringBuffer.append("comment '"+table_comment+"';");
                sqllist.add(stringBuffer.toString());
                //增加索引
                for(YosObjectCol yosObjectCol:yosObjectCollist) {
                    String column_name=yosObjectCol.getColumn_name();
                    boolean uniqued=yosObjectCol.getUniqued();
                    // Unique indexes may carry either the table-prefixed name or the plain
                    // column-based name; both are looked up.
                    String oldindexname=table_name+"_"+column_name+"_uindex";
                    String indexname=column_name+"_uindex";
                    // These lookups run against the live schema now, before any queued statement
                    // executes, so for a table still being created they find nothing.
                    boolean isallreadyhaveoldindex=dbConnect.runSqlQuery("select INDEX_NAME as name from INFORMATION_SCHEMA.STATISTICS where TABLE_SCHEMA='"+dbConnect.getDBName()+"' and TABLE_NAME='"+table_name+"' and INDEX_NAME='"+oldindexname+"'").isNotEmpty();
                    boolean isallreadyhaveindex=dbConnect.runSqlQuery("select INDEX_NAME as name from INFORMATION_SCHEMA.STATISTICS where TABLE_SCHEMA='"+dbConnect.getDBName()+"' and TABLE_NAME='"+table_name+"' and INDEX_NAME='"+indexname+"'").isNotEmpty();
                    // At most one index statement per column: create when unique and missing, else
                    // drop the plain-named index, else drop the prefixed one; an unneeded prefixed
                    // index is dropped only when no plain-named index exists.
                    if(uniqued==true&&!isallreadyhaveindex){
                        sqllist.add("create unique index "+indexname+" on "+table_name+" ("+column_name+");");
                    }else if(uniqued==false&&isallreadyhaveindex){
                        sqllist.add("drop index "+indexname+" on "+table_name+";");
                    }else if(uniqued==false&&isallreadyhaveoldindex){
                        sqllist.add("drop index "+oldindexname+" on "+table_name+";");
                    }
                }
                break;
            case C:
                // The table comment is rewritten whenever this branch runs, even when only columns
                // changed.
                sqllist.add("alter table " + yosObject.getClass().getSimpleName() + " comment '" + table_comment + "';");
                for (YosObjectCol yosObjectCol : yosObjectCollist) {
                    ChangeStatus colstatus = yosObjectCol.getColstatus();
                    String column_name = yosObjectCol.getColumn_name();
                    String column_type = yosObjectCol.getColumn_type().toString();
                    int numeric_precision = yosObjectCol.getNumeric_precision();
                    int numeric_scale = yosObjectCol.getNumeric_scale();
                    String column_default = yosObjectCol.getColumn_default();
                    boolean is_nullable = yosObjectCol.getIs_nullable();
                    String column_comment = yosObjectCol.getColumn_comment();
                    boolean uniqued = yosObjectCol.getUniqued();
                    String oldindexname = table_name + "_" + column_name + "_uindex";
                    String indexname = column_name + "_uindex";
                    boolean isallreadyhaveoldindex = dbConnect.runSqlQuery("select INDEX_NAME as name from INFORMATION_SCHEMA.STATISTICS where TABLE_SCHEMA='" + dbConnect.getDBName() + "' and TABLE_NAME='" + table_name + "' and INDEX_NAME='" + oldindexname + "'").isNotEmpty();
                    boolean isallreadyhaveindex = dbConnect.runSqlQuery("select INDEX_NAME as name from INFORMATION_SCHEMA.STATISTICS where TABLE_SCHEMA='" + dbConnect.getDBName() + "' and TABLE_NAME='" + table_name + "' and INDEX_NAME='" + indexname + "'").isNotEmpty();
                    String type = getColumn_type(column_type, numeric_precision, numeric_scale);
                    //判断是新增还是修改 字段
                    boolean isallreadycolhave = !dbConnect.runSqlQuery("SELECT * FROM INFORMATION_SCHEMA.`COLUMNS` WHERE TABLE_SCHEMA = '" + dbConnect.getDBName() + "' and TABLE_NAME='" + table_name + "' and COLUMN_NAME='" + column_name + "'").isEmpty();
                    // A and C are handled identically; statuses other than these two queue
                    // nothing.
                    switch (colstatus) {
                        case A:
                        case C:
                            if (isallreadycolhave) {
                                // Same column clause as in create, e.g. "alter table Order modify
                                // name varchar(50) not null comment 'Name';".
                                sqllist.add("alter table " + table_name + " modify " + column_name + " " + type + (column_default.equals("") ? " " : " default '" + column_default + "' ") + (is_nullable ? "null" : "not null") + " comment '" + column_comment + "';");
                            } else {
                                sqllist.add("alter table " + table_name + " add " + column_name + " " + type + (column_default.equals("") ? " " : " default '" + column_default + "' ") + (is_nullable ? "null" : "not null") + " comment '" + column_comment + "';");
                            }
                            if (uniqued == true && !isallreadyhaveindex) {
                                sqllist.add("create unique index " + indexname + " on " + table_name + " (" + column_name + ");");
                            } else if (uniqued == false && isallreadyhaveindex) {
                                sqllist.add("drop index " + indexname + " on " + table_name + ";");
                            } else if (uniqued == false && isallreadyhaveoldindex) {
                                sqllist.add("drop index " + oldindexname + " on " + table_name + ";");
                            }
                            break;
                    }
                }
                break;
        }
        // Queued after the DDL, so the registry's status fields are cleared only once the
        // statements before them in the list have run.
        sqllist.add("update sys_object set status=null,changedate=now() where table_name='"+table_name+"'");
        sqllist.add("update sys_objectcols set status=null where table_name='"+table_name+"'");
        //判断主键是否存在
        boolean isprimarykeymissing=dbConnect.runSqlQuery("select *from INFORMATION_SCHEMA.KEY_COLUMN_USAGE where TABLE_SCHEMA='"+dbConnect.getDBName()+"' and TABLE_NAME='"+table_name+"' and CONSTRAINT_NAME='PRIMARY'").isEmpty();
        if(isprimarykeymissing){//如果主键不存在增加主键
            // Repeats the default from getObjectChangeSQL, so the key column is the one that was
            // appended to the column list.
            String uniquecolumnname=yosObject.uniquecolumn()!=null?yosObject.uniquecolumn().getColumn_name():yosObject.getClass().getSimpleName()+"id";
            // An empty unique column name skips the primary key.
            if(!uniquecolumnname.equalsIgnoreCase("")){
                // The constraint is named after the table, e.g. Order_pk on column Orderid.
                sqllist.add("alter table "+table_name+" add constraint "+table_name+"_pk primary key ("+uniquecolumnname+");");
            }
        }
    }

    /**
     * Only varchar and decimal take size arguments: varchar with precision 50 gives varchar(50),
     * decimal with 10 and 2 gives decimal(10,2); any other type, e.g. int, is returned unchanged,
     * ignoring precision and scale.
     */
    private static String getColumn_type(String column_type, int numeric_precision, int numeric_scale) {
        if(column_type.equals("varchar")){
            column_type="varchar("+numeric_precision+")";
        }else if(column_type.equals("decimal")){
            column_type="decimal("+numeric_precision+","+numeric_scale+")";
        }
        return column_type;
    }
}
