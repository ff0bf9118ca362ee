/*
 * Caches serialized API responses in a static concurrent map, keyed by token, class path, method
 * name and request content JSON. Each entry has an end time derived from a life given in minutes.
 * Lookups ignore expired entries. Removal clears a class's entries, optionally limited to one
 * method, either for a single token or for every token belonging to a user ID.
 */
package common.data.db;

import common.api.YOSAPI.YosRequest;
import common.data.Row;
import common.parameter.parameter;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <b>接口数据缓存池</b>
 * 
 * <p>按 token、接口类、方法及请求内容缓存接口应答，life 为分钟</p>
 */
public class DataPool {

	private static class Data {
		String accesstoken;
		String classname;
		String methodname;
		String result;
		long endtime;
	}

	private static Map<String, Data> dataMap = new ConcurrentHashMap<String, Data>();

	private static String getKey(YosRequest request) {
		// Two requests share an entry only when all four parts are identical, including the
		// serialized content.
		return request.getAccesstoken() + "#" + request.getClasspath() + "#" + request.getMethodname() + "#" + request.getContent().toJSONString();
	}

	public static Object get(YosRequest request) {
		Data data = dataMap.get(getKey(request));
		// Expired entries are not removed here; they stay until put replaces them or a remove call
		// clears them.
		if (data == null || data.endtime <= Calendar.getInstance().getTimeInMillis()) {
			return null;
		}
		return data.result;
	}

	public static void put(YosRequest request, String result, int life) {
		Data data = new Data();
		data.accesstoken = request.getAccesstoken();
		data.classname = request.getClasspath();
		data.methodname = request.getMethodname();
		data.result = result;
		// Example: a life of 5 keeps the entry for 300000 ms; a life of 0 or less makes it expire
		// immediately.
		data.endtime = Calendar.getInstance().getTimeInMillis() + life * 60000L;
		dataMap.put(getKey(request), data);
	}

	public static void remove(String accesstoken, String classname, String methodname) {
		removeIf(accesstoken, null, classname, methodname);
	}

	public static void remove(Long userid, String classname, String methodname) {
		removeIf(null, userid, classname, methodname);
	}

	public static void remove(String accesstoken, String classname) {
		removeIf(accesstoken, null, classname, null);
	}

	public static void remove(Long userid, String classname) {
		removeIf(null, userid, classname, null);
	}

	/**
	 * 清理 token（或账号）对应、类及方法（为null时不限方法）一致的缓存
	 */
	private static void removeIf(String accesstoken, Long userid, String classname, String methodname) {
		for (Iterator<Data> iterator = dataMap.values().iterator(); iterator.hasNext();) {
			Data data = iterator.next();
			if (!data.classname.equals(classname) || (methodname != null && !methodname.equals(data.methodname))) {
				continue;
			}
			// A matching token removes the entry directly. Otherwise, when a user ID is given, the
			// entry's token is resolved through parameter.tokenlist to a user row in
			// parameter.usersiteIdList, and the entry is removed if that user's ID matches.
			if (accesstoken != null && accesstoken.equals(data.accesstoken)) {
				iterator.remove();
			} else if (userid != null) {
				Row userRow = parameter.usersiteIdList.get(parameter.tokenlist.getOrDefault(data.accesstoken, 0L));
				if (userRow != null && userRow.getLong("userid") == userid) {
					iterator.remove();
				}
			}
		}
	}
}
