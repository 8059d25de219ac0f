/*
 * Registers Sentinel-based degrade filtering for incoming traffic when SentinelReactorTransformer
 * is present and udp.cloud.gateway.degrade-in.enabled is not false. UcgDegradeInConfig is bound
 * and wrapped in a UcgDegradeInDepository, which is the only constructor argument of
 * UcgSentinelDegradeInFilter. Neither bean has a missing-bean condition, so defining another bean
 * of the same type does not stop these from being created.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.UcgAutoConfiguration;
import cn.com.torlario.udp.cloud.gateway.config.UcgDegradeInConfig;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgDegradeInDepository;
import cn.com.torlario.udp.cloud.gateway.filter.UcgSentinelDegradeInFilter;

import com.alibaba.csp.sentinel.adapter.reactor.SentinelReactorTransformer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * <p>Title: UcgDegradeInAutoConfiguration</p>
 * <p>Description: sentinel降级配置</p>
 */
@AutoConfigureAfter(UcgAutoConfiguration.class)
@ConditionalOnClass(SentinelReactorTransformer.class)
@ConditionalOnProperty(name = "udp.cloud.gateway.degrade-in.enabled", matchIfMissing = true)
@EnableConfigurationProperties(UcgDegradeInConfig.class)
public class UcgDegradeInAutoConfiguration {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Bean
    public UcgDegradeInDepository ucgDegradeInDepository(UcgDegradeInConfig properties) {
        // Spring passes the bound UcgDegradeInConfig here. The filter method below receives this
        // instance by type.
        return new UcgDegradeInDepository(properties);
    }

    @Bean
    public UcgSentinelDegradeInFilter ucgSentinelDegradeInFilter(UcgDegradeInDepository ucgDegradeInDepository) {
        logger.info("[udp-cloud-gateway]: register UcgSentinelDegradeInFilter");
        return new UcgSentinelDegradeInFilter(ucgDegradeInDepository);
    }

}
