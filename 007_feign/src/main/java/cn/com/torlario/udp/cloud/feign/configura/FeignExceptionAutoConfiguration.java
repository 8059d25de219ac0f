/*
 * Registers a FeignErrorDecoder bean unless yusp.exception.enabled is set to something other than
 * "true"; a missing property counts as enabled. The decoder is also only created when Feign,
 * OpenFeign's FeignContext and the IExceptionAfterHandler class are on the classpath.
 */
package cn.com.torlario.udp.cloud.feign.configura;

import cn.com.torlario.udp.cloud.feign.exception.FeignErrorDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * feign异常拦截器配置
 */
@Configuration
@ConditionalOnProperty(name = "yusp.exception.enabled", havingValue = "true", matchIfMissing = true)
public class FeignExceptionAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(FeignExceptionAutoConfiguration.class);

    /**
     * The classes are named as strings, so the condition can be evaluated without loading classes
     * that may be absent.
     */
    @Configuration
    @ConditionalOnClass(name = {"feign.Feign", "org.springframework.cloud.openfeign.FeignContext", "cn.com.torlario.yusp.commons.exception.web.handler.IExceptionAfterHandler"})
    static class FeignErrorAutoConfiguration {

        @Bean
        public FeignErrorDecoder yuspFeignErrorDecoder() {
            return new FeignErrorDecoder();
        }
    }

}
