package cn.com.torlario.udp.cloud.feign.mock;

import cn.com.torlario.udp.cloud.feign.mock.store.FeignInfo;
import cn.com.torlario.udp.cloud.feign.mock.store.MockData;

/**
 * @description: Feign接口Mock策略
 */
public interface FeignMockStrategy {

	boolean needMock(FeignInfo feignInfo, Object[] args);

	<T> T convert(MockData mockData, Class<T> resultType);
}
