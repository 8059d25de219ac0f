/*
 * Adds the UcSentinelWebInterceptor to Spring MVC's interceptor chain, taking its position and URL
 * coverage from the filter section of SentinelProperties.
 */
package cn.com.torlario.udp.cloud.sentinel;

import cn.com.torlario.udp.cloud.sentinel.web.UcSentinelWebInterceptor;

import com.alibaba.cloud.sentinel.SentinelProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

public class UcSentinelWebMvcConfigurer implements WebMvcConfigurer {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SentinelProperties properties;
    @Autowired
    private UcSentinelWebInterceptor ucSentinelWebInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The interceptor runs only for requests matching the filter's URL patterns, and its place
        // among other interceptors follows the filter's order value. Changing those filter
        // settings therefore moves or narrows Sentinel's web coverage.
        SentinelProperties.Filter filterConfig = properties.getFilter();

        // 注册 Sentinel 拦截器
        registry.addInterceptor(ucSentinelWebInterceptor)
                .order(filterConfig.getOrder())
                .addPathPatterns(filterConfig.getUrlPatterns());
        logger.info("[udp-cloud]: register UcSentinelWebInterceptor with urlPatterns: {}",
                filterConfig.getUrlPatterns());
    }
}
