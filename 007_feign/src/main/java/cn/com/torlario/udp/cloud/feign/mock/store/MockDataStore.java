package cn.com.torlario.udp.cloud.feign.mock.store;

import java.util.List;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * @description: 保存MockData
 */
public interface MockDataStore {

  /**
   * @description: 批量存储mock数据
   * @params: [mockDataList]
   */
  int store(List<MockData<?>> mockDataList);

  /**
   * @description: 根据url，查找所有的存储的mock数据
   * @params: [url]
   * @return: java.util.List<cn.com.torlario.udp.cloud.feign.mock.store.MockData<?>>
   */
  List<MockData<?>> findByUrl(String url);

  /**
   * @description: 根据url,Request Method查找mock数据
   * @params: [url, method]
   * @return: cn.com.torlario.udp.cloud.feign.mock.store.MockData<?>
   */
  MockData<?> findOneByUrl(String url, RequestMethod method);

  /**
   * @description: 清理mock数据
   * @params: [urlList]
   * @return: int
   */
  int deleteMocks(List<String> urlList);

  /**
   * @description: 清理所有mock数据
   * @return: int
   */
  int deleteAll();
}
