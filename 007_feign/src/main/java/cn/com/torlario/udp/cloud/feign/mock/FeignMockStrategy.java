/*
 * Strategy used by MockInterceptor: needMock decides for each call whether to answer from stored
 * mock data, and convert turns that data into the method's return type.
 */
package cn.com.torlario.udp.cloud.feign.mock;

import cn.com.torlario.udp.cloud.feign.mock.store.FeignInfo;
import cn.com.torlario.udp.cloud.feign.mock.store.MockData;

import java.lang.reflect.Type;

/**
 * @description: Feign接口Mock策略
 */
public interface FeignMockStrategy {

	boolean needMock(FeignInfo feignInfo, Object[] args);

	<T> T convert(MockData mockData, Type resultType);
}
