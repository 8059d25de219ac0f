/*
 * Keeps mock data in memory, grouped by URL in a concurrent map whose values are copy-on-write
 * lists. Request threads can read while the controller adds or removes entries.
 */
package cn.com.torlario.udp.cloud.feign.mock.store.impl;

import cn.com.torlario.udp.cloud.feign.exception.FeignInvokeException;
import cn.com.torlario.udp.cloud.feign.mock.store.MockData;
import cn.com.torlario.udp.cloud.feign.mock.store.MockDataStore;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * @description: MockDataStore 基于Map的存储方案实现
 */
public class MapMockDataStore implements MockDataStore {

	/**
	 * key - Feign接口的url(完整请求路径)
	 * <p>
	 * value - 该url的对应的MockData数据集合
	 */
	private Map<String, List<MockData<?>>> mockDataMap
			= new ConcurrentHashMap<>();


	@Override
	public int store(List<MockData<?>> mockDataList) {
		int num = 0;
		for (MockData<?> mockData : mockDataList) {
			String url = mockData.getUrl();
			// Entries are appended, never replaced: storing the same URL and method twice keeps
			// both, and lookups return the earlier one.
			mockDataMap.computeIfAbsent(url, k -> new CopyOnWriteArrayList<>()).add(mockData);
			num++;
		}

		return num;
	}

	@Override
	public List<MockData<?>> findByUrl(String url) {
		return mockDataMap.get(url);
	}

	@Override
	public MockData<?> findOneByUrl(String url, RequestMethod method) {
		List<MockData<?>> mockDataList = findByUrl(url);
		if (mockDataList == null || mockDataList.isEmpty()) {
			throw new FeignInvokeException(String.format("URL: %s, mock data not exists", url));
		}

		// Returns the first entry whose HTTP method matches, or null when the URL has entries but
		// none for this method.
		Optional<MockData<?>> mockDataOptional = mockDataList.stream()
				.filter(mockData -> mockData.getMethod().equals(method))
				.findFirst();

		return mockDataOptional.orElse(null);
	}

	@Override
	public int deleteMocks(List<String> urlList) {
		// Counts removed URLs, not entries: a URL that holds three mocks counts 1, and a URL
		// listed twice counts only on its first removal.
		return urlList.stream().mapToInt(url -> mockDataMap.remove(url) == null ? 0 : 1).sum();
	}

	@Override
	public int deleteAll() {
		// This is the number of URL keys, not the number of stored mock entries.
		int size = mockDataMap.size();
		mockDataMap.clear();
		return size;
	}
}
