/*
 * Helpers for REST handlers: a process-wide guard against duplicate requests, generation of
 * six-digit numeric codes, and a check whether a password equals the default password of any given
 * site.
 */
package common.restful;

import common.YosException;
import common.data.SQLFactory;
import common.data.db.DBConnect;
import common.parameter.parameter;

import java.security.SecureRandom;
import java.util.ArrayList;

public class Basic
{
	protected static ArrayList<String> requestkeyList = new ArrayList<>();
	/**
	 * Returns false and records the key the first time it is seen, and true on every later call;
	 * locking on Index.class makes the check and the add one step across threads.
	 */
	protected boolean isrequestallreadypost(String requestkey)
	{
		synchronized (Index.class)
		{
			if (requestkeyList.contains(requestkey))
			{
				return true;
			}else
			{
				requestkeyList.add(requestkey);
			}

			return false;
		}
	}
	/**
	 * 生成随机密码
	 */
	protected String createPassWord(){
		String allChar = "1234567890";
		StringBuffer sb = new StringBuffer();
		SecureRandom random = new SecureRandom();
		for (int i = 0; i<6; i++){
			sb.append(allChar.charAt(random.nextInt(allChar.length())));
		}
		// A code already held as a value in phonenumber_password is redrawn recursively, so the
		// result differs from every code listed there at that moment.
		if (parameter.phonenumber_password.containsValue(sb.toString()))
			return createPassWord();
		else
			return sb.toString();
	}

	/**
	 * 判断密码是否为所给站点的默认密码
	 */
	protected boolean remindchangepassword(String password, String[] siteids) throws YosException {
		// True if any of the given sites has this password as its password_default.
		SQLFactory sqlFactory=new SQLFactory("sql:select *from sys_site_parameter where  siteid in $siteids$ and password_default=$password$");
		sqlFactory.addParameter_in("siteids",siteids);
		sqlFactory.addParameter("password",password);
		return sqlFactory.runSqlQuery(new DBConnect()).isNotEmpty();
	}
}
