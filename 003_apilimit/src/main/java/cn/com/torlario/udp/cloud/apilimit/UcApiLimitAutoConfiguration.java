/*
 * Unless udp.cloud.api-limit.enabled is set to false, with an absent property counting as enabled,
 * registers the API-limit interceptor built from UcApiLimitProperties and a Web MVC configurer
 * that puts that interceptor into the request chain.
 */
package cn.com.torlario.udp.cloud.apilimit;

import cn.com.torlario.udp.cloud.apilimit.interceptor.UcApiLimitHandlerInterceptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

@EnableConfigurationProperties(UcApiLimitProperties.class)
@ConditionalOnProperty(name = "udp.cloud.api-limit.enabled", matchIfMissing = true)
public class UcApiLimitAutoConfiguration {

    @Bean
    public UcApiLimitWebMvcConfigurer ucApiLimitWebMvcConfigurer(UcApiLimitHandlerInterceptor apiLimitHandlerInterceptor) {
        return new UcApiLimitWebMvcConfigurer(apiLimitHandlerInterceptor);
    }

    /**
     * Spring creates this bean before the configurer above, because the configurer method takes it
     * as a parameter.
     */
    @Bean
    public UcApiLimitHandlerInterceptor ucApiLimitHandlerInterceptor(UcApiLimitProperties properties) {
        return new UcApiLimitHandlerInterceptor(properties);
    }

}
