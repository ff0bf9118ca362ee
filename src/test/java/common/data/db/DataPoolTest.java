/*
 * DataPool caches a value per request under token, class path, method and content, with a lifetime
 * argument. Entries are removed either by token, class and method, or by user ID and class path.
 */
package common.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;

import common.api.YOSAPI.YosRequest;
import common.data.Row;
import common.parameter.parameter;

import org.junit.Test;

/**
 * 接口数据缓存池：按token/账号、类、方法及请求内容缓存与清理
 */
public class DataPoolTest {

	private YosRequest request(String accesstoken, String method, String content) {
		YosRequest request = new YosRequest().setAccesstoken(accesstoken).setContent(JSONObject.parseObject(content));
		request.setClasspath("restcontroller.pool");
		request.setMethodname(method);
		return request;
	}

	@Test
	public void cacheAndClean() throws Exception {
		Row userRow = new Row();
		userRow.put("userid", 900401L);
		// Registers token J2pool as user 900401 so that removal by user ID can find its entries.
		parameter.usersiteIdList.put(900401L, userRow);
		parameter.tokenlist.put("J2pool", 900401L);

		DataPool.put(request("J2pool", "a", "{\"k\":1}"), "A1", 2);
		DataPool.put(request("J2pool", "b", "{}"), "B", 2);
		DataPool.put(request("J2other", "a", "{\"k\":1}"), "OTHER", 2);
		// An entry with a lifetime of 0 is already expired when read.
		DataPool.put(request("J2pool", "c", "{}"), "EXPIRED", 0);
		assertEquals("A1", DataPool.get(request("J2pool", "a", "{\"k\":1}")));
		// Different content is a different key, so k=2 misses.
		assertNull(DataPool.get(request("J2pool", "a", "{\"k\":2}")));
		assertNull(DataPool.get(request("J2pool", "c", "{}")));

		DataPool.remove("J2pool", "restcontroller.pool", "a");
		assertNull(DataPool.get(request("J2pool", "a", "{\"k\":1}")));
		assertEquals("OTHER", DataPool.get(request("J2other", "a", "{\"k\":1}")));
		// Clears the remaining class entries of J2pool through its user; J2other has no user
		// mapping and keeps its entry.
		DataPool.remove(900401L, "restcontroller.pool");
		assertNull(DataPool.get(request("J2pool", "b", "{}")));
		assertEquals("OTHER", DataPool.get(request("J2other", "a", "{\"k\":1}")));
	}
}
