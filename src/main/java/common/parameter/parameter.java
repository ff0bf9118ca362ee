/*
 * Holds process-wide static maps that the rest of the application reads and writes directly. They
 * cover login tokens with their users, sessions and clients, and users' sites. They also hold
 * verification codes for registration and phone changes with their send times, WebSocket
 * connections per user, per-user authorisation rows, and per-method call counters and timings. No
 * entries are created here.
 */
package common.parameter;

import common.data.Row;
import common.data.Rows;
import common.websocket.WebSocket;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class parameter
{
	//登入tokenmaplist
	//key:token、value:userid
	public static HashMap<String, Long> tokenlist = new HashMap<String, Long>(16);
	/**
	 * Further lookups keyed by token string.
	 */
	public static HashMap<String,String> tokenSessionidlist = new HashMap<String, String>(16);
	public static HashMap<String,String> tokensystemclientlist = new HashMap<String, String>(16);
	//用户所属站点
	public static HashMap<Long, Row> usersiteIdList = new HashMap<Long,Row>(16);
	//注册手机号和验证码
	public static HashMap<String, String> phonenumber_password = new HashMap<String, String>(16);
	//验证码和系统client
	public static HashMap<String, String> password_systemclient = new HashMap<String, String>(16);
	//注册验证码和发生时间
	public static HashMap<String, Date> phonenumber_date = new HashMap<String, java.util.Date>(16);
	//修改手机和验证码的对应表
	public static HashMap<String, String> changephonenumber_passwordmap = new HashMap<String, String>(16);
	//修改手机的验证码和发生时间
	public static HashMap<String, Date> changephonenumber_date = new HashMap<String, java.util.Date>(16);
	/**
	 * User ID to that user's WebSocket connections, each keyed by a string; both levels are
	 * concurrent maps.
	 */
	public static Map<Long, ConcurrentHashMap<String, WebSocket>> websocketClients = new ConcurrentHashMap<Long, ConcurrentHashMap<String, WebSocket>>();
	public static ArrayList<Long> websocketUserids = new ArrayList<>();
	public static HashMap<Long,Rows> userauth_systemids = new HashMap<Long,Rows>();
	public static HashMap<Long,Rows> userauth_systemmoduleids = new HashMap<Long,Rows>();
	public static HashMap<Long,Rows> userauth_systemappids = new HashMap<Long,Rows>();
	public static HashMap<Long,Rows> userauth_optionids = new HashMap<Long,Rows>();
	public static Map<Long, Date> loginDate = new HashMap<>();
	public static Map<Method, Map<String, Long>> APIIntervaltimeCheck = new HashMap<>();
	/**
	 * Call statistics keyed by a string name: total calls, calls served from cache, total and last
	 * durations, and last call time.
	 */
	public static HashMap<String, Long> callmethodTimes = new HashMap<String, Long>(16);
	public static HashMap<String, Long> callmethod_fromcacheTimes = new HashMap<String, Long>(16);
	public static HashMap<String, Long> callmethodTimeLong = new HashMap<String, Long>(16);
	public static HashMap<String, Long> callmethodLastTimeLong = new HashMap<String, Long>(16);
	public static HashMap<String, Date> lastcallmethodtime = new HashMap<String, java.util.Date>(16);
}
