/*
 * Registers incoming flow limiting: it binds UcgFlowInConfig, wraps it in a UcgFlowInDepository
 * and builds UcgSentinelFlowInFilter from it. Unlike the other gateway configurations here, it is
 * ordered before SentinelSCGAutoConfiguration rather than after UcgAutoConfiguration. Its only
 * condition is udp.cloud.gateway.flow-in.enabled, which counts as on when absent.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.config.UcgFlowInConfig;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgFlowInDepository;
import cn.com.torlario.udp.cloud.gateway.filter.UcgSentinelFlowInFilter;

import com.alibaba.cloud.sentinel.gateway.scg.SentinelSCGAutoConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * <p>Title: UcgFlowInAutoConfiguration</p>
 * <p>Description: 入口限流配置</p>
 */
@AutoConfigureBefore(SentinelSCGAutoConfiguration.class)
@ConditionalOnProperty(name = "udp.cloud.gateway.flow-in.enabled", matchIfMissing = true)
@EnableConfigurationProperties(UcgFlowInConfig.class)
public class UcgFlowInAutoConfiguration {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The bean is named ucgFlowDepository rather than after its type. The filter method gets it by
     * type, so the name matters only to lookups by name.
     */
    @Bean
    public UcgFlowInDepository ucgFlowDepository(UcgFlowInConfig properties) {
        return new UcgFlowInDepository(properties);
    }

    @Bean
    public UcgSentinelFlowInFilter ucgSentinelFlowInFilter(UcgFlowInDepository ucgFlowInDepository) {
        logger.info("[udp-cloud-gateway]: register UcgSentinelFlowInFilter");
        return new UcgSentinelFlowInFilter(ucgFlowInDepository);
    }

}
