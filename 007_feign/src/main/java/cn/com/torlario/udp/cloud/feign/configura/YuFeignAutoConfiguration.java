/*
 * Sets up Feign support when Feign, FeignContext and FeignInterceptor are on the classpath. It
 * always registers a post-processor that wraps Feign clients with all FeignInterceptor beans, an
 * Accept-Language request interceptor and an IP interceptor. Only when udp.feign.mock.enabled is
 * "true" does it add the mock beans: a data store, a controller over that store, a strategy built
 * on the ObjectMapper, a MockInterceptor combining store and strategy, and a servlet MockFilter.
 * Beans marked @ConditionalOnMissingBean give way to application-defined beans of the same type.
 */
package cn.com.torlario.udp.cloud.feign.configura;

import cn.com.torlario.udp.cloud.feign.constant.FeignConstants;
import cn.com.torlario.udp.cloud.feign.interceptor.FeignInterceptor;
import cn.com.torlario.udp.cloud.feign.interceptor.i18n.AcceptLanguageRequestInterceptor;
import cn.com.torlario.udp.cloud.feign.ip.IpFeignInterceptor;
import cn.com.torlario.udp.cloud.feign.mock.FeignMockStrategy;
import cn.com.torlario.udp.cloud.feign.mock.MockInterceptor;
import cn.com.torlario.udp.cloud.feign.mock.filter.MockFilter;
import cn.com.torlario.udp.cloud.feign.mock.store.MockDataStore;
import cn.com.torlario.udp.cloud.feign.mock.store.impl.MapMockDataStore;
import cn.com.torlario.udp.cloud.feign.mock.strategy.DefaultFeignMockStrategy;
import cn.com.torlario.udp.cloud.feign.mock.web.MockDataController;

import com.fasterxml.jackson.databind.ObjectMapper;

import feign.Feign;
import feign.RequestInterceptor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.openfeign.FeignContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.core.env.Environment;

@Configuration
@ConditionalOnClass({Feign.class, FeignContext.class, FeignInterceptor.class})
public class YuFeignAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(YuFeignAutoConfiguration.class);

    @Configuration
    public class FeignInterceptorConfiguration {

        @Bean
        @ConditionalOnMissingBean
        public FeignBeanPostProcessor feignMockBeanPostProcessor(ObjectProvider<List<FeignInterceptor>> feignInterceptorProvider) {
            // The result may be null, and FeignBeanPostProcessor handles null the same as an empty
            // list by not proxying anything.
            List<FeignInterceptor> interceptors = feignInterceptorProvider.getIfAvailable();
            if(interceptors != null && !interceptors.isEmpty()) {
                // Sorting by @Order, Ordered or @Priority fixes the wrapping sequence that the
                // post-processor follows; the list is sorted in place.
                AnnotationAwareOrderComparator.sort(interceptors);
            }

            logger.debug("Load Feign Object Plugin Proxy");
            return new FeignBeanPostProcessor(interceptors);
        }
    }

    @Configuration
    @ConditionalOnClass(MockInterceptor.class)
    @ConditionalOnProperty(value = FeignConstants.FEIGN_MOCK_ENABLED, havingValue = "true")
    public class FeignMockConfiguration {

        @Bean
        @ConditionalOnMissingBean
        public MockDataStore mapMockStore() {
            logger.debug("Load default MapMockDataStore");
            // The default in-memory store is shared by the controller and the MockInterceptor
            // below, because both receive the same MockDataStore bean.
            return new MapMockDataStore();
        }

        @Bean
        @ConditionalOnMissingBean
        public MockDataController mockDataController(MockDataStore mockDataStore) {
            logger.debug("Load default MapMockDataStore");
            return new MockDataController(mockDataStore);
        }

        @Bean
        @ConditionalOnMissingBean
        public FeignMockStrategy feignMockStrategy(ObjectMapper objectMapper) {
            logger.debug("Load DefaultFeignMockStrategy");
            // Uses the application's ObjectMapper, so mock data follows the same JSON settings as
            // the rest of the application.
            return new DefaultFeignMockStrategy(objectMapper);
        }

        @Bean
        @ConditionalOnMissingBean
        public MockInterceptor mockInterceptor(MockDataStore dataStore, FeignMockStrategy feignMockStrategy) {
            logger.debug("Load Mock Feign Interceptor");
            // The interceptor is built from the store and strategy beans resolved by the
            // container, including replacements defined by the application.
            return new MockInterceptor(dataStore, feignMockStrategy);
        }

        @Bean
        @ConditionalOnMissingBean
        public MockFilter mockFilter() {
            logger.debug("Load mock filter, it control current request feign invoke will be mock or false");
            return new MockFilter();
        }

        /**
         * This registration has no missing-bean condition, so it is always added while mocking is
         * enabled.
         */
        @Bean
        public FilterRegistrationBean<MockFilter> mockFilterFilterRegistrationBean(Environment environment) {
            logger.debug("Load filter in servlet filter");

            FilterRegistrationBean<MockFilter> registrationBean = new FilterRegistrationBean<>(mockFilter());
            // The order is read from udp.feign.mock.order and defaults to 10; setting it to 5, for
            // example, places the filter ahead of filters registered with order 10.
            int order = environment.getProperty(FeignConstants.FEIGN_MOCK_FILTER_ORDER, Integer.class, FeignConstants.FEIGN_MOCK_FILTER_ORDER_VALUE);
            registrationBean.setOrder(order);
            return registrationBean;
        }
    }

    @Bean
    public RequestInterceptor acceptLanguageRequestInterceptor() {
        return new AcceptLanguageRequestInterceptor();
    }

    @Bean
    @ConditionalOnMissingBean
    public IpFeignInterceptor ipFeignInterceptor(Environment env) {
        // Receives the Environment so that it can read its own settings from configuration.
        return new IpFeignInterceptor(env);
    }
}
