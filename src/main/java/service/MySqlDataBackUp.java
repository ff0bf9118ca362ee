/*
 * Service whose run creates a new MysqlExport and calls export on it, nothing more.
 */
package service;

import common.ServiceController;

import utility.mysql.MysqlExport;

/**
 * mysql的数据备份
 */
public class MySqlDataBackUp extends ServiceController {

	@Override
	public void serviceRun() {
		//mysql的数据备份
		MysqlExport mysqlExport=new MysqlExport();
		mysqlExport.export();
	}

}
