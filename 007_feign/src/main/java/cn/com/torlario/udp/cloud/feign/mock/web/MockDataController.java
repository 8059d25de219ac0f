/*
 * Exposes HTTP endpoints under /api/mocks for managing the store that MockInterceptor reads. POST
 * / adds a JSON list of mock entries, DELETE / removes all entries for each URL in a JSON list,
 * and DELETE /all empties the store. Each endpoint returns the store's count wrapped by
 * FeignResult.success.
 */
package cn.com.torlario.udp.cloud.feign.mock.web;

import cn.com.torlario.udp.cloud.feign.mock.store.MockData;
import cn.com.torlario.udp.cloud.feign.mock.store.MockDataStore;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @description: MockData信息管理(Store)
 */
@ResponseBody
@RequestMapping("/api/mocks")
public class MockDataController {
    private Logger logger = LoggerFactory.getLogger(MockDataController.class);

    private MockDataStore mockDataStore;

    public MockDataController(MockDataStore mockDataStore) {
        this.mockDataStore = mockDataStore;
    }


    @PostMapping("/")
    public FeignResult<Integer> storeMockData(@RequestBody List<MockData<?>> mockDataList) {
        logger.debug("批量存储mock数据:{}", mockDataList);

        // The count equals the size of the posted list, because the store appends every entry,
        // even one that duplicates an existing entry.
        return FeignResult.success(this.mockDataStore.store(mockDataList));
    }

    @DeleteMapping("/")
    public FeignResult<Integer> clearMocks(@RequestBody List<String> urlList) {
        logger.debug("移除mock数据:{}", urlList);

        return FeignResult.success(mockDataStore.deleteMocks(urlList));
    }

    @DeleteMapping("/all")
    public FeignResult<Integer> clearMocksAll() {
        logger.debug("移除所有mock数据");

        return FeignResult.success(this.mockDataStore.deleteAll());
    }
}
