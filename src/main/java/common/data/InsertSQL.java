/*
 * Builds and runs one INSERT … SELECT statement for a table through the connection held by
 * BaseSQL. Values go into a lower-cased column map through setValue, setDateValue or the copy
 * methods; getSQL then fills audit defaults and a new unique id and writes each pair as SQL text.
 * insert runs the statement at most once and caches the affected row count, and getRow reads the
 * inserted row back by unique id and siteid.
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
import java.util.Iterator;
import java.util.Set;

public class InsertSQL extends BaseSQL<InsertSQL> {

    /**
     * Created on first use; keys are lower-cased, so "Name" and "name" share one entry and the
     * later write wins. A value of Date.class marks a column to be filled with now().
     */
    private HashMap<String,Object> keyvaluemap;

    protected InsertSQL( Controller controller, String tablename ) throws YosException{ super( controller, tablename); }

    protected InsertSQL( DBConnect dbConnect, String tablename ) throws YosException{ super( dbConnect, tablename); }

    /**
     * Here siteid is stored as a column value to insert, not used as a filter.
     */
    @Override
    public InsertSQL setSiteid( String siteid ){ setValue("siteid",siteid); return this; }

    @Override
    public InsertSQL setUniqueid( long uniqueid ) { setValue( uniquecolumnname, uniqueid ); return this; }

    public InsertSQL setValue( String key, Object value ){
        if( keyvaluemap==null ) keyvaluemap = new HashMap<>();
        keyvaluemap.put( key.toLowerCase(), value);
        return this;
    }

    /**
     * The buffer is stored as its string, so later changes to the buffer do not reach the
     * statement.
     */
    public InsertSQL setValue( String key, StringBuffer value ){
        if( keyvaluemap==null ) keyvaluemap = new HashMap<>();
        keyvaluemap.put( key.toLowerCase(), value.toString());
        return this;
    }


    /**
     * Booleans are stored as 1 or 0.
     */
    public InsertSQL setValue( String key, boolean value ){
        if( keyvaluemap==null ) keyvaluemap = new HashMap<>();
        keyvaluemap.put( key.toLowerCase(), value?1:0);
        return this;
    }

    /**
     * Stores the Date.class marker, which getSQL writes as now().
     */
    public InsertSQL setDateValue( String key ){
        if( keyvaluemap==null ) keyvaluemap = new HashMap<>();
        keyvaluemap.put( key.toLowerCase(), Date.class );
        return this;
    }


    /**
     * Copies every column of the row with id sourceid in this same table, except the given fields,
     * the unique id, the audit columns, rowindex and the data-version column. If no such row
     * exists nothing is copied. Values set later with setValue replace copied ones.
     */
    public InsertSQL copy( long sourceid, String... excludeFields ) throws YosException {

        QuerySQL querySQL = new QuerySQL( this.dbConnect, this.tablename);

        querySQL.setUniqueid( sourceid );

        Rows rows = querySQL.query();
        if( rows.isNotEmpty() ) {
            ArrayList<String> excludeFieldList = new ArrayList(Arrays.asList(excludeFields));
            excludeFieldList.add(uniquecolumnname);
            excludeFieldList.add("createby");
            excludeFieldList.add("createdate");
            excludeFieldList.add("createuserid");
            excludeFieldList.add("changeby");
            excludeFieldList.add("changedate");
            excludeFieldList.add("changeuserid");
            excludeFieldList.add("rowindex");
            excludeFieldList.add( getdataversioncolumnname( tablename ) );
            Row row = rows.getRow(0);
            for (String fieldname : row.keySet()) {
                if (!excludeFieldList.contains(fieldname)) {
                    this.setValue(fieldname, row.get(fieldname));
                }
            }
        }
        return this;
    }


    /**
     * Copies only the listed fields from the row with id sourceid in another table. A plain name
     * is copied only if the source row has it; a "source:target" entry is always written to the
     * target column.
     */
    public InsertSQL copy( String sourceobject, long sourceid, String... copyfields ) throws YosException {
        QuerySQL querySQL = new QuerySQL( this.dbConnect, sourceobject );
        querySQL.setUniqueid( sourceid );
        Rows sourceRows = querySQL.query();
        if( sourceRows.isNotEmpty() ){

            Row sourceRow = sourceRows.getRow(0);

            Set<String> rowketSet = sourceRow.keySet();

            //字段格式为"源字段:目标字段"时按映射复制
            for( String field:copyfields ){
                // For example "price:saleprice" puts the source price into saleprice; any text
                // after a second colon is ignored.
                if( field.contains(":") ){
                    String[] fs = field.split(":");
                    this.setValue(fs[1], sourceRow.get(fs[0]));
                }
                else if( rowketSet.contains( field ) ) {
                    this.setValue( field, sourceRow.get(field) );
                }
            }
        }

        return this;
    }//copy


    /**
     * Every call changes the map, because it adds defaults and a unique id before writing it out.
     */
    public String getSQL() throws YosException{

        //表默认字段
        addDefaultField();

        String fieldname;

        Object value;

        // The statement takes the form insert into t(cols) select values, so the where list can
        // make the insert conditional: when its conditions are false the select yields no row and
        // nothing is inserted.
        StringBuilder headsql = new StringBuilder("insert into ").append(tablename).append("(");
        StringBuilder valuesql = new StringBuilder("select ");
        boolean isfirstfield = true;
        // A new id is generated only when none was set, and it stays in the map so getUniqueid and
        // getRow can use it.
        if( !keyvaluemap.containsKey(uniquecolumnname) ){
            keyvaluemap.put( uniquecolumnname, createTableID( tablename ) );
        }
        //避免万一查询到dataversion字段,这个字段是系统版本控制专用冲突字段
        keyvaluemap.remove( getdataversioncolumnname(tablename) );
        for ( Iterator<String> iterator = keyvaluemap.keySet().iterator(); iterator.hasNext(); ) {
            fieldname = iterator.next(); value = keyvaluemap.get(fieldname);
            // Both Java null and the text "null" in any case are written as SQL NULL.
            if( value!=null && !"null".equalsIgnoreCase( value.toString() ) ) {
                headsql.append(isfirstfield ? "" : ",").append(fieldname);
                // Matches by identity, because only the marker stored by setDateValue is
                // Date.class itself.
                if (value == Date.class) {
                    valuesql.append(isfirstfield ? "now()" : ",now()");
                }
                else if (value instanceof Date || value instanceof Calendar) {

                    Date date;
                    if (value instanceof Date) {
                        date = (Date) value;
                    } else {
                        date = ((Calendar) value).getTime();
                    }
                    // A column whose type is date gets a date-only string; any other column gets a
                    // date-time string.
                    if ("date".equals(this.getColumnType(this.tablename, fieldname)) ){
                        valuesql.append(isfirstfield ? "" : ",").append("'").append(getDate_Str(date)).append("'");
                    } else {
                        valuesql.append(isfirstfield ? "" : ",").append("'").append(getDateTime_Str(date)).append("'");
                    }
                } else {
                    // Backslashes and single quotes are doubled inside the quoted text, so it's
                    // becomes 'it''s'.
                    valuesql.append(isfirstfield ? "" : ",").append("'").append(value.toString().replace("\\", "\\\\").replace("'", "''")).append("'");
                }
            }
            else{
                headsql.append(isfirstfield ? "" : ",").append(fieldname);
                valuesql.append(isfirstfield ? "" : ",").append("NULL");
            }
            isfirstfield = false;
        }
        headsql.append(")\r\n").append(valuesql);
        if (!wherelist.isEmpty()) {

            headsql.append("\r\nwhere ");

            boolean isfirstwhere = true;
            for (String where : wherelist) {
                // Each condition is wrapped in parentheses and joined with and, after passing
                // through parameterDo.
                headsql.append(isfirstwhere ? "(" : " and (").append(parameterDo(where)).append(")");
                isfirstwhere = false;
            }
        }
        return headsql.toString();
    }


    /**
     * Fills only the columns the table has and the caller has not set. The user and site columns
     * come from the controller and are skipped when it is null; the two date columns are set to
     * now() either way.
     */
    private void addDefaultField() throws YosException {
        ArrayList<String> list = this.getTableColumnNames( this.tablename );
        if( controller!=null ){
            if( list.contains("changeuserid") && !keyvaluemap.containsKey("changeuserid") )
                this.setValue("changeuserid", controller.userid);
            if( list.contains("createuserid") && !keyvaluemap.containsKey("createuserid") )
                this.setValue("createuserid", controller.userid);
            if( list.contains("createby") && !keyvaluemap.containsKey("createby") )
                this.setValue("createby", controller.username );
            if( list.contains("changeby") && !keyvaluemap.containsKey("changeby") )
                this.setValue("changeby", controller.username );
            if( list.contains("siteid") && !keyvaluemap.containsKey("siteid") )
                this.setValue("siteid", controller.siteid );
        }
        if( list.contains("changedate") && !keyvaluemap.containsKey("changedate")) this.setDateValue("changedate");
        if( list.contains("createdate") && !keyvaluemap.containsKey("createdate")) this.setDateValue("createdate");
    }


    /**
     * Holds -1 until the statement has run.
     */
    private int effectrows = -1;

    /**
     * Later calls return the cached count and do not run the statement again.
     */
    public int insert() throws YosException {
        if( effectrows==-1 ) {
            effectrows = dbConnect.runSqlUpdate( getSQL() );
        }
        return effectrows;
    }

    /**
     * Returns 0 until an id is set or generated; the stored id must be a Long, or the cast fails.
     */
    public long getUniqueid(){ return (Long)keyvaluemap.getOrDefault( uniquecolumnname, 0L); }

    private Row row = null;

    /**
     * Runs insert first if it has not run, then looks the row up by unique id and, if present,
     * siteid. Only a result of exactly one row is kept; otherwise an empty Row is returned, and
     * the next call queries again.
     */
    public Row getRow() throws YosException {
        if( row == null ) {
            if (effectrows == -1) insert();
            StringBuilder querySql = new StringBuilder("select * from ").append(tablename).append(" where ( 1=1 ) ");
            if( keyvaluemap.containsKey( uniquecolumnname ) ) {
                querySql.append(" and ").append(uniquecolumnname).append("=").append(keyvaluemap.get(uniquecolumnname));
                if( keyvaluemap.containsKey( "siteid" ) ) {
                    querySql.append(" and siteid='").append(keyvaluemap.get("siteid")).append("'");
                }
                Rows rows = dbConnect.runSqlQuery(querySql.toString());
                if (rows.size() == 1) row = rows.get(0);
            }
        }
        return row==null ? new Row() : row;
    }
}
