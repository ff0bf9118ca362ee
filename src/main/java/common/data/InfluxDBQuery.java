/*
 * Builds Flux query text for one parameter of one device of one product, in the InfluxDB bucket
 * named by the site id, runs it through InfluxDBConnect and flattens the returned tables into
 * Rows. A caller picks a time range first with a setRange overload, each of which replaces
 * range_str; if none is called, range_str stays empty and no range step is written. Each query
 * overload then rebuilds query_str, records its aggregation unit in fun_timetype and calls
 * getRows, which reads both fields. Each record becomes one row holding field and value, plus
 * time, start and stop when the record has them.
 */
package common.data;

import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;

import common.YosException;
import common.data.db.InfluxDBConnect;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class InfluxDBQuery {

    /**
     * Names double as Flux duration suffixes and as the unit that chooses the time format in
     * getRows; for example d gives the suffix "d" and the format yyyy-MM-dd.
     */
    public enum TimeType{
        y,mo,d,h,m,s;
    }


    /**
     * Each name is written as a Flux call, so mean becomes "|> mean()".
     */
    public enum FN{
        sum,mean,first,last,max,min;
    }


    private final String siteid;
    private final long  w_productid;           //产品
    private final long  w_deviceid;            //设备
    private final String param;
    private String range_str = "";
    private String query_str = "";
    /**
     * The device id arrives as a Long and is unboxed into a long, so it must not be null.
     */
    public InfluxDBQuery( String siteid, long w_productid, Long w_deviceid , String param  ) {
        this.siteid = siteid;
        this.w_productid = w_productid;
        this.w_deviceid = w_deviceid;
        this.param = param;
    }

    /**
     * Relative start: for example timetype d with start -7 writes "range(start: -7d)".
     */
    public InfluxDBQuery setRange( InfluxDBQuery.TimeType timetype, int start ) {
        range_str = "  |> range(start: "+start+timetype.toString()+")\n";
        return this;
    }

    /**
     * Truncation to whole seconds keeps fractions out of the Flux time literal; Instant.toString
     * writes it in ISO-8601 form ending in Z.
     */
    public InfluxDBQuery setRange( Date start ) {
        Calendar calendar_start = Calendar.getInstance();
        calendar_start.setTime(start);
        //时刻以UTC表示，与服务器时区无关
        this.range_str = "  |> range(start: "+calendar_start.toInstant().truncatedTo(ChronoUnit.SECONDS)+")\n";
        return this;
    }

    /**
     * Both bounds share one unit; for example h, -24, -12 writes start -24h and stop -12h.
     */
    public InfluxDBQuery setRange( InfluxDBQuery.TimeType timetype, int start, int stop ) {
        this.range_str = "  |> range(start: "+start+timetype.name()+",stop:"+stop+timetype.name()+" )\n";
        return this;
    }

    /**
     * A null stop falls back to the open-ended overload, so the range runs from start onward.
     */
    public InfluxDBQuery setRange( Date start, Date stop ) {
        if( stop == null ){ return this.setRange(start); }
        Calendar calendar_start = Calendar.getInstance();
        calendar_start.setTime(start);
        Calendar calendar_end = Calendar.getInstance();
        calendar_end.setTime(stop);
        this.range_str = "  |> range(start: "+calendar_start.toInstant().truncatedTo(ChronoUnit.SECONDS)+",stop:"+calendar_end.toInstant().truncatedTo(ChronoUnit.SECONDS)+" )\n";
        return this;
    }

    /**
     * Written by every query call and read by getRows; only the windowed query sets it, and a null
     * value means times are formatted to the second.
     */
    private InfluxDBQuery.TimeType fun_timetype;

    /**
     * Returns the raw points in range, with no aggregation step.
     */
    public Rows query()throws YosException {
        this.fun_timetype = null;

        query_str =
        "from(bucket: \""+this.siteid+"\")\n"+
                range_str+
                "  |> filter(fn: (r) => r[\"_measurement\"] == \""+this.w_productid+"\")\n" +
                "  |> filter(fn: (r) => r[\"deviceid\"] == \""+this.w_deviceid+"\")\n" +
                "  |> filter(fn: (r) => r[\"_field\"] == \""+this.param+"\")\n";

        return getRows();
    }

    /**
     * Aggregates over the whole range at once; the result times are formatted to the second
     * because no unit is recorded.
     */
    public Rows query( InfluxDBQuery.FN fn )throws YosException {
        this.fun_timetype = null;

        query_str =
        "from(bucket: \""+this.siteid+"\")\n"+
        range_str+
        "  |> filter(fn: (r) => r[\"_measurement\"] == \""+this.w_productid+"\")\n" +
        "  |> filter(fn: (r) => r[\"deviceid\"] == \""+this.w_deviceid+"\")\n" +
        "  |> filter(fn: (r) => r[\"_field\"] == \""+this.param+"\")\n" +
        "  |> "+fn.name()+"()";

        return getRows();
    }


    /**
     * Splits the range into windows of timespan units before aggregating; for example mean, h, 1
     * writes "window(every: 1h)" then "mean()", and the times are shown as yyyy-MM-dd HH.
     */
    public Rows query( InfluxDBQuery.FN fn, InfluxDBQuery.TimeType timetype, int timespan )throws YosException {

        this.fun_timetype = timetype;

        query_str =
                "from(bucket: \""+this.siteid+"\")\n"+
                range_str+
                "  |> filter(fn: (r) => r[\"_measurement\"] == \""+this.w_productid+"\")\n" +
                "  |> filter(fn: (r) => r[\"deviceid\"] == \""+this.w_deviceid+"\")\n" +
                "  |> filter(fn: (r) => r[\"_field\"] == \""+this.param+"\")\n" +
                "  |> window(every: "+(timespan)+timetype.name()+")" +
                "  |> "+fn.name()+"()";
        return getRows();
    }


    /**
     * The Flux text is used as given, but it still runs through the connection for this object's
     * site id, and its times are formatted to the second.
     */
    public Rows query( String flux ) throws YosException {
        this.fun_timetype = null;
        query_str = flux;
        return getRows();
    }



    /**
     * Walks every table and then every record in the order returned, so the rows from several
     * tables end up in one flat Rows.
     */
    private Rows getRows() throws YosException{

        System.out.println(query_str);

        List<FluxTable> list = InfluxDBConnect.runSqlQuery( this.siteid, query_str );

        Rows rows = new Rows();
        Iterator<FluxTable> it = list.iterator();
        while( it.hasNext() ){
            FluxTable table = it.next();
            Iterator<FluxRecord> it2 = table.getRecords().iterator();
            while( it2.hasNext() ) {
                FluxRecord record = it2.next();
                Row row = new Row();
                row.put("field",record.getField());
                row.put("value",record.getValue());
                // One variable is reused for the time, start and stop of each record; a key is
                // written only when its instant is non-null.
                Instant instant;
                if( (instant = record.getTime())!=null ) {
                    //按聚合时间单位格式化时间，未指定时按秒
                    switch (this.fun_timetype == null ? TimeType.s : this.fun_timetype){
                        case y:{ row.put( "time", getDateTime_Str(instant.toEpochMilli(),"yyyy") ); break; }
                        case mo:{ row.put( "time", getDateTime_Str(instant.toEpochMilli(),"yyyy-MM") ); break; }
                        case d:{ row.put( "time", getDateTime_Str(instant.toEpochMilli(),"yyyy-MM-dd") ); break; }
                        case h:{ row.put( "time", getDateTime_Str(instant.toEpochMilli(),"yyyy-MM-dd HH") ); break; }
                        case m:{ row.put( "time", getDateTime_Str(instant.toEpochMilli(),"yyyy-MM-dd HH:mm") ); break; }
                        default:{ row.put( "time", getDateTime_Str(instant.toEpochMilli(),"yyyy-MM-dd HH:mm:ss") ); break; }
                    }
                }
                // Window bounds are always formatted to the full second, whatever the aggregation
                // unit.
                if( (instant = record.getStart())!=null ){
                    row.put( "start", getDateTime_Str(instant.toEpochMilli(),"yyyy-MM-dd HH:mm:ss") );
                }
                if( (instant = record.getStop())!=null ){
                    row.put( "stop", getDateTime_Str(instant.toEpochMilli(),"yyyy-MM-dd HH:mm:ss") );
                }
                //加入
                rows.add(row);
            }
        }

        //返回结果
        return rows;
    }

    /**
     * Runs a plain query for bucket CS, product 22371, device 7 and parameter DownP, then prints
     * the rows as JSON.
     */
    public static void main(String[] args) throws YosException {

        Rows rows = new InfluxDBQuery("CS",22371,7L,"DownP").query();

        System.err.println(rows.toJsonArray());

    }


    /**
     * Formats in the JVM default time zone through Calendar, and builds a new SimpleDateFormat on
     * every call.
     */
    private String getDateTime_Str( Long timeinmillis, String format_str ){

        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(timeinmillis);

        SimpleDateFormat sdf = new SimpleDateFormat(format_str);

        return sdf.format(c.getTime());
    }
}
