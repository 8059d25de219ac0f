/*
 * Wraps calls on a Feign client proxy so that they can be answered from stored mock data instead
 * of the remote service. Each call first has its base path, path and HTTP method read from
 * annotations by FeignUtils, and then the strategy decides whether to mock. When mocking, the
 * store is queried by URL and HTTP method, and the stored data is converted to the method's
 * generic return type; otherwise the real proxy method is invoked reflectively.
 */
package cn.com.torlario.udp.cloud.feign.mock;

import cn.com.torlario.udp.cloud.feign.exception.FeignInvokeException;
import cn.com.torlario.udp.cloud.feign.interceptor.FeignInterceptor;
import cn.com.torlario.udp.cloud.feign.mock.store.FeignInfo;
import cn.com.torlario.udp.cloud.feign.mock.store.MockData;
import cn.com.torlario.udp.cloud.feign.mock.store.MockDataStore;
import cn.com.torlario.udp.cloud.feign.util.FeignUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * @description: Feign的Mock拦截器
 */
public class MockInterceptor implements FeignInterceptor {

  private MockDataStore mockDataStore;
  private FeignMockStrategy mockStrategy;

  public MockInterceptor(final MockDataStore mockDataStore,
      final FeignMockStrategy mockStrategy) {
    this.mockDataStore = mockDataStore;
    this.mockStrategy = mockStrategy;
  }

  @Override
  public Object intercept(final Object target, final Method method,
      final Object[] args) throws FeignInvokeException {
    // Annotations are parsed before the mock decision, so a client method that declares several
    // paths or methods fails here even when no mock is wanted.
    FeignInfo feignInfo = this.extract(target, method);
    if (this.mockStrategy.needMock(feignInfo, args)) {
      return this.convert(this.fetchMock(feignInfo), method);
    }

    try {
      return method.invoke(target, args);
    } catch (IllegalAccessException | InvocationTargetException e) {
      // An exception thrown by the client itself arrives wrapped in InvocationTargetException and
      // ends up as the cause of this exception.
      throw new FeignInvokeException("Invoke Feign Client exception", e);
    }
  }

  /**
   * @description: 解析方法注解&类注解信息
   * @params: [target, method]
   */
  private FeignInfo extract(final Object target,
      final Method method) throws FeignInvokeException {
    return FeignUtils.feignInfo(target, method);
  }

  /**
   * @description: 根据提取的FeignInfo信息，查找保存在Store中的MockData
   * @params: [feignInfo]
   */
  private MockData fetchMock(final FeignInfo feignInfo)
      throws FeignInvokeException {
    MockData mockData = this.mockDataStore.findOneByUrl(feignInfo.url(),
        feignInfo.getMethod());
    // Reached when the URL has entries but none for this HTTP method; a URL with no entries at all
    // already throws inside the store.
    if (mockData == null) {
      throw new FeignInvokeException(
          String.format("Cannot Fetch MockData: url: %s,method: %s", feignInfo.url(),
              feignInfo.getMethod()));
    }

    return mockData;
  }

  private Object convert(final MockData mockData, final Method method) {
    return this.mockStrategy.convert(mockData, method.getGenericReturnType());
  }
}
