/*
 * Mocks a call only when the current thread's MockContext flag is exactly TRUE, so a null flag
 * means no mock; the client info and arguments are ignored. Results are built by Jackson
 * conversion of the stored data.
 */
package cn.com.torlario.udp.cloud.feign.mock.strategy;

import cn.com.torlario.udp.cloud.feign.mock.FeignMockStrategy;
import cn.com.torlario.udp.cloud.feign.mock.MockContext;
import cn.com.torlario.udp.cloud.feign.mock.store.FeignInfo;
import cn.com.torlario.udp.cloud.feign.mock.store.MockData;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Type;

/**
 * @description: 默认Feign接口Mock策略
 */
public class DefaultFeignMockStrategy implements FeignMockStrategy {
    private ObjectMapper objectMapper;

    public DefaultFeignMockStrategy(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public boolean needMock(final FeignInfo feignInfo, final Object[] args) {
        return Boolean.TRUE.equals(MockContext.mock());
    }

    @Override
    public <T> T convert(final MockData mockData, final Type resultType) {
        // constructType keeps generic parameters, so for a return type of List<User> a stored list
        // of maps becomes a list of User objects rather than raw maps.
        return this.objectMapper.convertValue(mockData.getData(), this.objectMapper.constructType(resultType));
    }
}
