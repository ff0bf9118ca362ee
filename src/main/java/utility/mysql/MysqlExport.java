/*
 * Writes a MySQL database, or one of its tables, to a timestamped SQL script and then zips it,
 * when the backup switch parameter is on. export opens a pooled connection, creates the shared
 * scrollable statement and hands the file writer to exportToSql. exportToSql writes a header, then
 * for each table its DROP/CREATE DDL followed by its rows as INSERT statements, then all views and
 * triggers. Every helper runs its queries on that one statement field, so they only work while
 * export holds it open. After the writer, statement and connection are closed, the .sql file is
 * zipped beside itself and deleted.
 */
package utility.mysql;

import beans.parameter.Parameter;

import common.data.Row;
import common.data.Rows;
import common.data.db.DBConnect;
import common.data.db.DBConnectPool;
import common.parameter.properties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

import utility.zip.ZipUtil;

public class MysqlExport {
    /**
     * Created in export and shared by every query helper; executing a new query on it closes its
     * previous ResultSet, so each helper reads its results fully before the next query runs.
     */
    private Statement stmt;
    private String database;
    /**
     * Empty means the whole database is exported; otherwise only the named table is exported, and
     * the name also goes into the file name.
     */
    private String tablename = "";

    public MysqlExport() {
        // The database name comes from the configured JDBC URL and is read once at construction.
        database = getDBname();
    }
    public MysqlExport(String tablename) {
        database = getDBname();
        this.tablename = tablename;
    }

    public boolean export(){
        try{
            // Accepts "true" or "1" in any case; any other value skips the backup and still
            // returns true.
            if(Parameter.get("system_db_backupswitch").equalsIgnoreCase("true")||Parameter.get("system_db_backupswitch").equalsIgnoreCase("1")) {
                DBConnectPool dbConnectPool = new DBConnectPool();
                Connection connection = dbConnectPool.getConnect("default");
                // Scroll-insensitive so getDataInsertStatement can jump to the last row to count
                // rows and then rewind with beforeFirst.
                stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                String path = Parameter.get("system_db_backuppath");
                File file = new File(path);
                // mkdir creates only the last directory of the path, so its parent must already
                // exist.
                if (!file.exists() && !file.mkdir()) {
                    throw new IOException("创建备份文件路径失败 "+file.getAbsolutePath());
                }

                String filepath = path + "/" + getSqlFilename();
                OutputStreamWriter oStreamWriter = new OutputStreamWriter(new FileOutputStream(filepath), "utf-8");
                // The finally block releases the writer, statement and pooled connection even when
                // the export throws, before the exception reaches the catch below.
                try {
                    exportToSql(oStreamWriter);
                } finally {
                    oStreamWriter.close();
                    stmt.close();
                    dbConnectPool.close("default", connection);
                }

                File sqlfile = new File(filepath);
                if (sqlfile.exists()) {
                    // The zip goes next to the script with the same name, so <timestamp>_shop.sql
                    // becomes <timestamp>_shop.zip; the plain script is deleted only after
                    // zipping.
                    ZipUtil.zip(new File[]{sqlfile}, filepath.replace(".sql", ".zip"));
                    sqlfile.delete();
                }

                System.gc();
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    private void exportToSql(OutputStreamWriter sqlWriter) throws SQLException, IOException {

        // The header comment is fixed text apart from the schema name; the SET lines turn off
        // foreign-key checks so tables can be dropped and filled in any order on replay, and the
        // footer turns them back on.
        sqlWriter.append("/*");
        sqlWriter.append("\n Navicat Premium Data Transfer");
        sqlWriter.append("\n");
        sqlWriter.append("\n Source Server         : yos");
        sqlWriter.append("\n Source Server Type    : MySQL");
        sqlWriter.append("\n Source Server Version : 80028");
        sqlWriter.append("\n Source Host           : localhost:3306");
        sqlWriter.append("\n Source Schema         : ").append(getDBname());
        sqlWriter.append("\n");
        sqlWriter.append("\n Target Server Type    : MySQL");
        sqlWriter.append("\n Target Server Version : 80028");
        sqlWriter.append("\n File Encoding         : 65001");
        sqlWriter.append("\n");
        sqlWriter.append("\n Date: 29/03/2023 08:43:12");
        sqlWriter.append("\n*/");
        sqlWriter.append("\n");
        sqlWriter.append("\nSET NAMES utf8mb4;");
        sqlWriter.append("\nSET FOREIGN_KEY_CHECKS = 0;");

        // The table list is collected fully before the loop, so reusing stmt for each table's
        // queries does not disturb it; views and triggers are written after every table, so the
        // tables they refer to exist when the script is replayed.
        List<String> tables = getAllTables(database, stmt);
        for (String table : tables) {
            table = table.trim();
            sqlWriter.append(getTableInsertStatement(table));
            getDataInsertStatement(sqlWriter, table);
        }
        sqlWriter.append(getViewInsertStatement(stmt));
        sqlWriter.append(getTriggersInsertStatement(stmt));

        sqlWriter.append("\n\nSET FOREIGN_KEY_CHECKS = 1;\n");
    }

    /**
     * Builds a DROP TABLE IF EXISTS plus the server's own CREATE TABLE text for one table, with
     * ROW_FORMAT = Dynamic appended; a null or empty name yields an empty string.
     */
    private String getTableInsertStatement(String table) throws SQLException {
        StringBuilder sql = new StringBuilder();
        if(table==null||table.isEmpty()){
            return sql.toString();
        }
        ResultSet rs = stmt.executeQuery("SHOW CREATE TABLE `" + table + "`;");

        while (rs.next()) {
            String tablename = rs.getString(1);
            String createtablesql = rs.getString(2);

            sql.append("\n\n-- ----------------------------");
            sql.append("\n").append("-- Table structure for ").append(tablename);
            sql.append("\n-- ----------------------------");
            sql.append("\nDROP TABLE IF EXISTS `").append(tablename).append("`;\n");
            sql.append(createtablesql).append(" ROW_FORMAT = Dynamic;");
        }
        return sql.toString();
    }

    /**
     * Streams one INSERT per row straight to the writer; an empty table writes nothing, not even
     * its section header.
     */
    private void getDataInsertStatement(OutputStreamWriter sqlWriter, String table) throws SQLException, IOException {

        ResultSet rs = stmt.executeQuery("SELECT * FROM `" + table + "`;");
        // Moving to the last row makes getRow return the row count, 0 when there are no rows.
        rs.last();

        int rowCount = rs.getRow();
        if (rowCount <= 0) {
            return;
        }
        sqlWriter.append("\n\n-- ----------------------------")
                .append("\n-- Records of ").append(table)
                .append("\n-- ----------------------------\n");

        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();

        // Rewind so the loop starts again from the first row.
        rs.beforeFirst();
        while (rs.next()) {
            StringBuilder insertsql = new StringBuilder();
            insertsql.append("INSERT INTO `").append(table).append("` VALUES");
            insertsql.append("(");

            for (int i = 0; i < columnCount; i++) {
                int columnType = metaData.getColumnType(i + 1);
                int columnIndex = i + 1;

                // NULL is checked first because getLong and getInt would turn SQL NULL into 0.
                if(Objects.isNull(rs.getObject(columnIndex))){
                    insertsql.append("NULL").append(", ");
                } else if (columnType == Types.BIGINT) {
                    insertsql.append(rs.getLong(columnIndex)).append(", ");
                } else if (columnType == Types.INTEGER ||
                        columnType == Types.TINYINT ||
                        columnType == Types.BIT ||
                        columnType == Types.SMALLINT) {
                    insertsql.append(rs.getInt(columnIndex)).append(", ");
                } else if (columnType == Types.BINARY || columnType == Types.VARBINARY ||
                        columnType == Types.LONGVARBINARY || columnType == Types.BLOB) {
                    // Binary values are written as hex literals, so bytes 0x01 0xAB become
                    // X'01ab'.
                    insertsql.append("X'").append(HexFormat.of().formatHex(rs.getBytes(columnIndex))).append("', ");
                } else {
                    // All other types, dates and decimals included, are written as quoted strings.
                    // Backslashes are doubled first so that the backslashes added for quotes and
                    // line breaks are not doubled again; O'Brien becomes 'O\'Brien'.
                    String val = rs.getString(columnIndex);
                    val = val.replace("\\", "\\\\")
                            .replace("'", "\\'")
                            .replace("\n", "\\n")
                            .replace("\r", "\\r");
                    insertsql.append("'").append(val).append("', ");
                }
            }

            // drop the trailing ", "
            insertsql.deleteCharAt(insertsql.length() - 1).deleteCharAt(insertsql.length() - 1);

            // Every row but the last ends with ");" and a newline; the last gets only ")" because
            // the ";" after the loop closes it. Rows (1, NULL) and (2, 'a') give INSERT INTO `t`
            // VALUES(1, NULL); and INSERT INTO `t` VALUES(2, 'a');
            if (rs.isLast()) {
                insertsql.append(")");
            } else {
                insertsql.append(");\n");
            }

            sqlWriter.append(insertsql.toString());
        }
        sqlWriter.append(";");
    }

    /**
     * Emits DROP VIEW IF EXISTS and the view definition for each view; the definition is fetched
     * over a separate DBConnect, and any failure there is rethrown as SQLException.
     */
    private String getViewInsertStatement(Statement stmt) throws SQLException {
        StringBuilder sql = new StringBuilder();

        List<String> viewList = getAllViews(database, stmt);
        for (String viewname : viewList) {
            sql.append("\n\n-- ----------------------------");
            sql.append("\n-- View structure for ").append(viewname);
            sql.append("\n-- ----------------------------");
            sql.append("\nDROP VIEW IF EXISTS `").append(viewname).append("`;");

            try {
                DBConnect dbConnect = new DBConnect();
                Rows rows = dbConnect.runSqlQuery("SHOW CREATE VIEW " + viewname + ";");
                for (Row row : rows) {
                    String viewsql = row.getString("Create View");
                    // Only the exact root@localhost definer clause is removed; any other definer
                    // stays in the output.
                    viewsql = viewsql.replace("DEFINER=`root`@`localhost` ", "");
                    sql.append("\n").append(viewsql);
                }
            } catch (Exception e) {
                throw new SQLException(e);
            }

            sql.append(";");
        }
        return sql.toString();
    }

    private String getTriggersInsertStatement(Statement stmt) throws SQLException {
        StringBuilder sql = new StringBuilder();

        // SHOW TRIGGERS without FROM lists the triggers of the connection's current database, and
        // it runs even in single-table mode.
        ResultSet rs = stmt.executeQuery("SHOW TRIGGERS;");
        while (rs.next()) {
            String triggername = rs.getString("Trigger");
            String table = rs.getString("Table");

            sql.append("\n\n-- ----------------------------");
            sql.append("\n-- Triggers structure for table ").append(table);
            sql.append("\n-- ----------------------------");
            sql.append("\nDROP TRIGGER IF EXISTS `").append(triggername).append("`;");
            // Switching the client delimiter to ;; lets the trigger body keep its own semicolons;
            // the delimiter is set back to ; after each trigger.
            sql.append("\ndelimiter ;;");

            try {
                DBConnect dbConnect = new DBConnect();
                Rows rows = dbConnect.runSqlQuery("SHOW CREATE TRIGGER " + triggername + ";");
                for (Row row : rows) {
                    String triggersql = row.getString("SQL Original Statement");
                    triggersql = triggersql.replace("DEFINER=`root`@`localhost` ", "");
                    sql.append("\n").append(triggersql);
                }
            } catch (Exception e) {
                throw new SQLException(e);
            }

            sql.append("\n;;");
            sql.append("\ndelimiter ;");
        }
        return sql.toString();
    }

    /**
     * Names the file from the current time and the database: database shop gives
     * <yyyyMMddHHmmss>_shop.sql, and table orders gives <yyyyMMddHHmmss>_shop.orders.sql.
     */
    public String getSqlFilename() {
        if(tablename.equals("")) {
            return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + database + ".sql";
        }else{
            return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + database + "." + tablename + ".sql";
        }
    }

    /**
     * SHOW TABLE STATUS also lists views, so the names found by getAllViews are removed to leave
     * base tables. In single-table mode the name is filtered with a WHERE on Name, with its
     * backslashes and quotes escaped for the string literal.
     */
    private List<String> getAllTables(String database, Statement stmt) throws SQLException {
        List<String> table = new ArrayList<>();
        ResultSet rs;
        if(tablename.equals("")) {
            rs = stmt.executeQuery("SHOW TABLE STATUS FROM `" + database + "`;");
        }else{
            String escapedName = tablename.replace("\\", "\\\\").replace("'", "''");
            rs = stmt.executeQuery("SHOW TABLE STATUS FROM `" + database + "` where Name='"+escapedName+"';");
        }

        while (rs.next()) {
            table.add(rs.getString("Name"));
        }

        List<String> viewList = getAllViews(database, stmt);
        for (String view : viewList) {
            table.remove(view);
        }

        return table;
    }

    private List<String> getAllViews(String database, Statement stmt) throws SQLException {
        List<String> view = new ArrayList<>();

        ResultSet rs = stmt.executeQuery("SHOW FULL TABLES from `" + database + "` WHERE TABLE_TYPE='VIEW';");
        while (rs.next()) {
            // MySQL names this column Tables_in_ followed by the database name, so the database
            // field must match the server's schema name exactly.
            view.add(rs.getString("Tables_in_" + database));
        }
        return view;
    }

    private String getDBname() {
        String url = properties.getYosProperties().getProperty("system.db.url");
        String[] urlsplit = url.split("/");
        return urlsplit[urlsplit.length - 1];
    }
}
