/*
 * Builds SQL text from a template, either a classpath .sql resource under the owner's package or a
 * literal string, by replacing each $name$ marker with a quoted literal. Resource templates are
 * cached in a static map shared by all instances, while parameters belong to each instance. getSQL
 * resolves each marker from explicit parameters first, then from the owner's public fields when
 * the owner is a Controller, and otherwise writes the marker back unchanged; for Controller owners
 * the text then passes through SQLProcess. The static create methods only construct the insert,
 * update and query builders.
 */
package common.data;

import common.Controller;
import common.YosException;
import common.data.db.DBConnect;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <b>SQL模板</b>
 * 
 * <p>new SQLFactory(owner,"名称") 读取 owner 所在包下 SQL/名称.sql；new SQLFactory("sql:...") 直接使用语句。</p>
 * <p>模板参数写作 $name$，由 addParameter 赋值；owner 为接口类时，未赋值的参数取接口类的同名字段（siteid、userid等）。</p>
 */
public class SQLFactory {
	/**
	 * Matches word characters between two dollar signs, e.g. $siteid$; group 1 is the name without
	 * the dollar signs.
	 */
	private static final Pattern PARAMETER = Pattern.compile("\\$(\\w+)\\$");
	/**
	 * Keyed by resource path and guarded by synchronizing on the map itself, so each template is
	 * read from the classpath at most once.
	 */
	private static HashMap<String, String> sqlTextMap = new HashMap<String, String>();

	private Object owner;
	private String sqlname;
	private String sqltext;
	private HashMap<String, String> parameterMap = new HashMap<String, String>();

	public SQLFactory(Object owner, String sqlname) throws YosException {
		this.owner = owner;
		this.sqlname = sqlname;
		// Example: an owner in package a.b with name list resolves to a/b/SQL/list.sql.
		String path = owner.getClass().getPackage().getName().replace('.', '/') + "/SQL/" + sqlname + ".sql";
		synchronized (sqlTextMap) {
			if (!sqlTextMap.containsKey(path)) {
				try (InputStream inputStream = SQLFactory.class.getClassLoader().getResourceAsStream(path)) {
					if (inputStream == null) {
						throw new YosException("找不到SQL模板：" + path);
					}
					// The whole resource is read and decoded as UTF-8.
					sqlTextMap.put(path, new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
				} catch (java.io.IOException e) {
					throw new YosException("SQL模板读取失败：" + path + " " + e.getMessage());
				}
			}
			// The cached text is never changed, because parameters are applied later in getSQL on
			// a copy.
			this.sqltext = sqlTextMap.get(path);
		}
	}

	public SQLFactory(String sql) throws YosException {
		if (!sql.startsWith("sql:")) {
			throw new YosException("SQL语句须以sql:开头");
		}
		// Strips the four-character prefix; this constructor leaves owner null, so getSQL neither
		// reads Controller fields nor runs SQLProcess.
		this.sqltext = sql.substring(4);
	}

	public void addParameter(String name, Object value) throws YosException {
		// The value becomes a SQL literal right away; adding the same name again replaces the
		// earlier value.
		parameterMap.put(name, toSQLValue(value));
	}

	public void addParameter_in(String name, String[] values) throws YosException {
		addParameter_in(name, Arrays.asList(values));
	}

	public void addParameter_in(String name, List<?> values) throws YosException {
		ArrayList<String> list = new ArrayList<String>();
		for (Object value : values) {
			list.add(toSQLValue(value));
		}
		// Produces a parenthesised list, e.g. 1 and "a" give (1,'a'); an empty list gives (null),
		// so in (...) stays valid SQL and matches nothing.
		parameterMap.put(name, list.isEmpty() ? "(null)" : "(" + String.join(",", list) + ")");
	}

	public String getSQL() throws YosException {
		Matcher matcher = PARAMETER.matcher(sqltext);
		StringBuffer sql = new StringBuffer();
		while (matcher.find()) {
			// A marker with no added parameter falls through to the owner's fields.
			String value = parameterMap.get(matcher.group(1));
			if (value == null && owner instanceof Controller) {
				// Passes the whole marker with its dollar signs, so the result is either the
				// field's literal or the marker unchanged.
				value = replaceControllerParameters((Controller) owner, matcher.group());
			}
			// quoteReplacement stops backslashes and dollar signs in values from being read as
			// group references; unresolved markers are written back as found.
			matcher.appendReplacement(sql, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}
		matcher.appendTail(sql);
		if (owner instanceof Controller) {
			// SQLProcess receives the owner's class name joined with the template name.
			return new SQLProcess(owner, owner.getClass().getName() + "." + sqlname, sql.toString()).getSQL();
		}
		return sql.toString();
	}

	public String getSQL(DBConnect dbConnect) throws YosException {
		return getSQL();
	}

	public Rows runSqlQuery(DBConnect dbConnect) throws YosException {
		// The text is built first, then run on the given connection.
		return dbConnect.runSqlQuery(getSQL());
	}

	public static InsertSQL createInsertSQL(DBConnect dbConnect, String tablename) throws YosException {
		return new InsertSQL(dbConnect, tablename);
	}

	public static InsertSQL createInsertSQL(Controller controller, String tablename) throws YosException {
		return new InsertSQL(controller, tablename);
	}

	public static UpdateSQL createUpdateSQL(DBConnect dbConnect, String tablename) throws YosException {
		return new UpdateSQL(dbConnect, tablename);
	}

	public static QuerySQL createQuerySQL(DBConnect dbConnect, String tablename, String... fieldnames) throws YosException {
		return new QuerySQL(dbConnect, tablename, fieldnames);
	}

	public static QuerySQL createQuerySQL(Controller controller, String tablename, String... fieldnames) throws YosException {
		return new QuerySQL(controller, tablename, fieldnames);
	}

	/**
	 * <b>值转为SQL字面量</b>：数字原样，其它加引号并转义
	 */
	static String toSQLValue(Object value) {
		if (value == null) {
			// null becomes the unquoted keyword NULL.
			return "NULL";
		}
		if (value instanceof BigDecimal) {
			// toPlainString avoids exponent notation, e.g. 1E+3 is written as 1000.
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Number) {
			// Other numbers are written unquoted through toString.
			return value.toString();
		}
		// Everything else is quoted, with backslashes doubled and single quotes doubled, e.g. a'b
		// becomes 'a''b'.
		return "'" + value.toString().replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * <b>$字段$ 以接口类的同名公共字段替换</b>
	 */
	static String replaceControllerParameters(Controller controller, String sql) {
		Matcher matcher = PARAMETER.matcher(sql);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String value = matcher.group();
			try {
				// getField finds only public fields, inherited ones included; a name with no
				// public field throws NoSuchFieldException and the marker is kept.
				Field field = controller.getClass().getField(matcher.group(1));
				// A field holding null is written as NULL.
				value = toSQLValue(field.get(controller));
			} catch (NoSuchFieldException | IllegalAccessException e) {
				// 非接口类字段的参数保持原样
			}
			// The replacement is quoted so dollar signs or backslashes in field values stay
			// literal.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
