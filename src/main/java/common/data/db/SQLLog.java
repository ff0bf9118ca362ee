/*
 * Holds one DBConnect log entry: either the runtime in milliseconds and a row count, or a failure
 * with its message.
 */
package common.data.db;

public class SQLLog {

	private long runtime = 0;
	private String SQL = "";
	private boolean success = true;
	private String errmsg = "";
	private int numofaffectedrows = 0;

	public SQLLog(String SQL, long runtime, int numofaffectedrows) {
		this.runtime = runtime;
		// The SQL_CALC_FOUND_ROWS hint is removed, so logged SQL omits it.
		this.SQL = SQL.replace("SQL_CALC_FOUND_ROWS", "");
		this.numofaffectedrows = numofaffectedrows;
	}

	public SQLLog(String SQL, String errmsg) {
		this.success = false;
		this.SQL = SQL.replace("SQL_CALC_FOUND_ROWS", "");
		this.errmsg = errmsg;
	}

	public long getRuntime() {
		return runtime;
	}

	public String getSQL() {
		return SQL;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public int getNumofaffectedrows() {
		return numofaffectedrows;
	}
}
