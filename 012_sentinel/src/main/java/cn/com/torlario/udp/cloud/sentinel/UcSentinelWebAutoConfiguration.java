/*
 * Builds the servlet-side Sentinel wiring as a chain of three beans. A UcSentinelWebMvcConfig is
 * filled from SentinelProperties and any optional callback beans. A UcSentinelWebInterceptor is
 * built around that config, and a UcSentinelWebMvcConfigurer pulls in the interceptor by
 * autowiring and registers it. The whole set loads after SentinelWebAutoConfiguration, only in
 * servlet web applications, and unless udp.cloud.sentinel.enabled is false.
 */
package cn.com.torlario.udp.cloud.sentinel;

import cn.com.torlario.udp.cloud.sentinel.web.UcSentinelWebInterceptor;
import cn.com.torlario.udp.cloud.sentinel.web.UcSentinelWebMvcConfig;

import com.alibaba.cloud.sentinel.SentinelProperties;
import com.alibaba.cloud.sentinel.SentinelWebAutoConfiguration;
import com.alibaba.csp.sentinel.adapter.spring.webmvc.callback.BlockExceptionHandler;
import com.alibaba.csp.sentinel.adapter.spring.webmvc.callback.DefaultBlockExceptionHandler;
import com.alibaba.csp.sentinel.adapter.spring.webmvc.callback.RequestOriginParser;
import com.alibaba.csp.sentinel.adapter.spring.webmvc.callback.UrlCleaner;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter(SentinelWebAutoConfiguration.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnProperty(name = "udp.cloud.sentinel.enabled", matchIfMissing = true)
@EnableConfigurationProperties({UcSentinelProperties.class})
public class UcSentinelWebAutoConfiguration {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SentinelProperties properties;
    // Optional injection lets each callback bean be absent. An empty Optional means the matching
    // setter on the config is never called.
    @Autowired
    private Optional<UrlCleaner> urlCleanerOptional;
    @Autowired
    private Optional<BlockExceptionHandler> blockExceptionHandlerOptional;
    @Autowired
    private Optional<RequestOriginParser> requestOriginParserOptional;

    // The config comes in as a method parameter, resolved to the ucSentinelWebMvcConfig bean. With
    // proxyBeanMethods false, calling ucSentinelWebMvcConfig() directly would build a second,
    // unmanaged instance.
    @Bean
    public UcSentinelWebInterceptor ucSentinelWebInterceptor(UcSentinelWebMvcConfig sentinelWebMvcConfig) {
        return new UcSentinelWebInterceptor(sentinelWebMvcConfig);
    }

    @Bean
    public UcSentinelWebMvcConfig ucSentinelWebMvcConfig() {
        UcSentinelWebMvcConfig ucSentinelWebMvcConfig = new UcSentinelWebMvcConfig();
        ucSentinelWebMvcConfig.setHttpMethodSpecify(properties.getHttpMethodSpecify());
        ucSentinelWebMvcConfig.setWebContextUnify(properties.getWebContextUnify());

        // Block handling is chosen in a fixed order. A user-defined BlockExceptionHandler bean
        // wins; otherwise a non-blank blockPage redirects every blocked request; otherwise
        // DefaultBlockExceptionHandler is used. For example, with blockPage "/blocked" and no
        // handler bean, a blocked request gets a redirect to /blocked.
        if (blockExceptionHandlerOptional.isPresent()) {
            blockExceptionHandlerOptional.ifPresent(ucSentinelWebMvcConfig::setBlockExceptionHandler);
        } else if (StringUtils.hasText(properties.getBlockPage())) {
            // The lambda reads getBlockPage() each time a request is blocked, not once when this
            // bean is built.
            ucSentinelWebMvcConfig.setBlockExceptionHandler((request, response, e) -> response.sendRedirect(properties.getBlockPage()));
        } else {
            ucSentinelWebMvcConfig.setBlockExceptionHandler(new DefaultBlockExceptionHandler());
        }

        urlCleanerOptional.ifPresent(ucSentinelWebMvcConfig::setUrlCleaner);
        requestOriginParserOptional.ifPresent(ucSentinelWebMvcConfig::setOriginParser);

        return ucSentinelWebMvcConfig;
    }

    /**
     * 注册 ucSentinelWebInterceptor 拦截器
     */
    @Bean
    public UcSentinelWebMvcConfigurer ucSentinelWebMvcConfigurer() {
        return new UcSentinelWebMvcConfigurer();
    }
}
