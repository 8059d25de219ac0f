/*
 * Adds the API-limit interceptor to Spring MVC so that it runs for every request path, ahead of
 * most other interceptors. The interceptor arrives through the constructor and is registered once,
 * when Spring MVC builds its interceptor registry.
 */
package cn.com.torlario.udp.cloud.apilimit;

import cn.com.torlario.udp.cloud.apilimit.interceptor.UcApiLimitHandlerInterceptor;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

public class UcApiLimitWebMvcConfigurer implements WebMvcConfigurer {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final UcApiLimitHandlerInterceptor apiLimitHandlerInterceptor;

    public UcApiLimitWebMvcConfigurer(UcApiLimitHandlerInterceptor apiLimitHandlerInterceptor) {
        this.apiLimitHandlerInterceptor = apiLimitHandlerInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // A null interceptor leaves the registry unchanged and skips the log line, so no requests
        // are limited.
        if (apiLimitHandlerInterceptor == null) {
            return;
        }
        // registered very early in the interceptor chain
        registry.addInterceptor(apiLimitHandlerInterceptor)
                .order(Ordered.HIGHEST_PRECEDENCE + 100)
                .addPathPatterns(Arrays.asList("/**"));
        // The logged pattern is a literal and must be kept in step with the addPathPatterns call
        // above.
        logger.info("[udp-cloud]: register UcApiLimitHandlerInterceptor with urlPatterns: {}",
                "/**");
    }
}
