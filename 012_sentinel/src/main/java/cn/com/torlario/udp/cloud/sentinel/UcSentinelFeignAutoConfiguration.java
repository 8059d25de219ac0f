/*
 * Supplies a UcSentinelFeign builder as the Feign.Builder bean when both Feign and Sentinel's SphU
 * are on the classpath. It also requires that udp.cloud.sentinel.enabled is absent or not false.
 * Ordering before SentinelFeignAutoConfiguration means this bean definition is considered ahead of
 * the library's Sentinel Feign configuration.
 */
package cn.com.torlario.udp.cloud.sentinel;

import cn.com.torlario.udp.cloud.sentinel.feign.UcSentinelFeign;

import com.alibaba.cloud.sentinel.feign.SentinelFeignAutoConfiguration;
import com.alibaba.csp.sentinel.SphU;

import feign.Feign;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration(proxyBeanMethods = false)
@ConditionalOnClass({Feign.class, SphU.class})
@AutoConfigureBefore(SentinelFeignAutoConfiguration.class)
@ConditionalOnProperty(name = "udp.cloud.sentinel.enabled", matchIfMissing = true)
public class UcSentinelFeignAutoConfiguration {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 配置优先级高于Sentinel
     */
    @Bean
    @Scope("prototype")
    @ConditionalOnProperty(name = "feign.sentinel.enabled")
    @ConditionalOnMissingBean
    public Feign.Builder feignSentinelBuilder() {
        // The bean exists only when feign.sentinel.enabled is set to a value other than false and
        // no other Feign.Builder is defined. Because it is prototype-scoped, each injection point
        // gets a fresh builder, and this line logs once per builder created.
        logger.info("[udp-cloud]: register UcSentinelFeign.Builder");
        return UcSentinelFeign.builder();
    }
}
