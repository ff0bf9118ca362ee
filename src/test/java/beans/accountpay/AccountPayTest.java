/*
 * Checks AccountPay.isNeedPay on site D5. Before each test the payment tables are cleared for D5
 * and D5B and refilled with one site parameter row, two partitions, two trial periods, four pay
 * orders and two enterprise staff rows; tests then add pay items with item() and assert whether
 * payment is still required. The cases cover user type, trial periods, the site's switch and
 * incidence settings, which items count, and a staff account whose leader also holds an item.
 */
package beans.accountpay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.data.db.DBConnect;
import common.data.db.initialization.DBInitialization;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 付费校验：应用 950051 在站点 D5 的付费版本中，950052 不在
 */
public class AccountPayTest {
	/**
	 * One connection object shared by every test in the class.
	 */
	private static final DBConnect db = new DBConnect();

	/** 付费相关的表由程序启动时的数据库初始化建立 */
	@BeforeClass
	public static void schema() {
		DBInitialization.SchemaInit();
	}

	@Before
	public void setUp() throws Exception {
		// Clears both sites before every test, so items added by one test do not affect the next.
		for (String t : new String[] { "sys_site_parameter", "sys_site_systempartition", "sys_usertrialperiod", "sys_payorder", "sys_payorderitems", "sys_enterprise_hr" }) {
			db.runSqlUpdate("delete from " + t + " where siteid in ('D5','D5B')");
		}
		// Site D5 starts with sys_payswitch and sys_payincidence both 1; tests change them to
		// alter the rule.
		db.runSqlUpdate("insert into sys_site_parameter(sys_site_parameterid,siteid,sys_payswitch,sys_payincidence) values (950001,'D5',1,1)");
		// Partition 950061 lists app 950051 and 950062 lists 950053; app 950052 is in neither.
		db.runSqlUpdate("insert into sys_site_systempartition(sys_site_systempartitionid,partitionname,siteid,systemappids) values (950061,'标准版','D5','[950051]'),(950062,'其它版','D5','[950053]')");
		// User 950102's trial ends in ten days; user 950101's ended yesterday.
		db.runSqlUpdate("insert into sys_usertrialperiod(sys_usertrialperiodid,siteid,userid,enddate) values (950071,'D5',950102,current_date + interval 10 day),(950072,'D5',950101,current_date - interval 1 day)");
		// For partition 950061, order 950081 is paid, 950082 unpaid and 950083 paid but deleted;
		// 950084 is paid but for the other partition.
		db.runSqlUpdate("insert into sys_payorder(sys_payorderid,siteid,sys_site_systempartitionid,ispaid,deleted,createdate,createby,createuserid) values (950081,'D5',950061,1,0,now(),'甲',950101),(950082,'D5',950061,0,0,now(),'甲',950101),(950083,'D5',950061,1,1,now(),'甲',950101),(950084,'D5',950062,1,0,now(),'甲',950101)");
		// User 950101 is leader and 950103 staff in enterprise 950201.
		db.runSqlUpdate("insert into sys_enterprise_hr(sys_enterprise_hrid,siteid,userid,sys_enterpriseid,isleader) values (950031,'D5',950101,950201,1),(950032,'D5',950103,950201,0)");
	}

	/**
	 * Every controller built here belongs to enterprise 950201.
	 */
	static Controller controller(int usertype, long userid) throws Exception {
		Controller c = new Controller(new JSONObject());
		c.siteid = "D5";
		c.usertype = usertype;
		c.userid = userid;
		c.sys_enterpriseid = 950201;
		return c;
	}

	/** 付费明细：订单、账号、企业、到期日相对今天的天数 */
	static void item(long id, long order, long userid, long enterpriseid, int days) throws Exception {
		// days is relative to the current date, e.g. -1 gives an item that ended yesterday and 0
		// one that ends today.
		db.runSqlUpdate("insert into sys_payorderitems(sys_payorderitemsid,siteid,sys_payorderid,userid,sys_enterpriseid,sa_agentsid,enddate) values (" + id + ",'D5'," + order + "," + userid + "," + enterpriseid + ",0,current_date + interval " + days + " day)");
	}

	@Test
	public void needPay() throws Exception {
		Controller c = controller(21, 950101);
		// User type 1 is not asked to pay for a paid app.
		assertFalse(AccountPay.isNeedPay(controller(1, 950101), "950051"));
		// User 950102 is still inside the trial period.
		assertFalse(AccountPay.isNeedPay(controller(21, 950102), "950051"));
		// App 950052 belongs to no partition, so no payment is needed.
		assertFalse(AccountPay.isNeedPay(c, "950052"));
		// Type 21, trial over and no items: payment is required.
		assertTrue(AccountPay.isNeedPay(c, "950051"));
		// An item on the paid order for this user with enterprise 0 is enough under incidence 1.
		item(950091, 950081, 950101, 0, 30);
		assertFalse(AccountPay.isNeedPay(c, "950051"));
		// With incidence 2 the user-only item no longer counts, while an item carrying enterprise
		// 950201 does.
		db.runSqlUpdate("update sys_site_parameter set sys_payincidence=2 where siteid='D5'");
		assertTrue(AccountPay.isNeedPay(c, "950051"));
		item(950092, 950081, 950101, 950201, 30);
		assertFalse(AccountPay.isNeedPay(c, "950051"));
		// With the switch off, no payment is needed even with no items left.
		db.runSqlUpdate("update sys_site_parameter set sys_payswitch=0 where siteid='D5'");
		db.runSqlUpdate("delete from sys_payorderitems where siteid='D5'");
		assertFalse(AccountPay.isNeedPay(c, "950051"));
	}

	@Test
	public void itemsThatDoNotCount() throws Exception {
		Controller c = controller(21, 950101);
		// None of these count: ended yesterday, unpaid order, deleted order, order for the other
		// partition, and an item for another user.
		item(950091, 950081, 950101, 0, -1);
		item(950092, 950082, 950101, 0, 30);
		item(950093, 950083, 950101, 0, 30);
		item(950094, 950084, 950101, 0, 30);
		item(950095, 950081, 950109, 0, 30);
		assertTrue(AccountPay.isNeedPay(c, "950051"));
		// An item ending today counts, so the end date is inclusive.
		item(950096, 950081, 950101, 0, 0);
		assertFalse(AccountPay.isNeedPay(c, "950051"));
	}

	@Test
	public void staffAccountThroughLeader() throws Exception {
		Controller staff = controller(22, 950103);
		// The staff account's own item alone does not pass the check.
		item(950091, 950081, 950103, 0, 30);
		assertTrue(AccountPay.isNeedPay(staff, "950051"));
		// Adding an item for leader 950101 of the same enterprise makes the check pass.
		item(950092, 950081, 950101, 0, 30);
		assertFalse(AccountPay.isNeedPay(staff, "950051"));
		// Removing the staff account's own item makes payment required again, although the
		// leader's item remains.
		db.runSqlUpdate("delete from sys_payorderitems where sys_payorderitemsid=950091");
		assertTrue(AccountPay.isNeedPay(staff, "950051"));
	}
}
