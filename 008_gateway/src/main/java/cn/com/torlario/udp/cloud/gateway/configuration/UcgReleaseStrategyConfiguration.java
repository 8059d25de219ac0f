/*
 * Registers the release strategy filter and the depository it reads, both built from
 * UcgReleaseStrategyConfig. The depository bean is a parameter of the filter's factory method, so
 * it exists before the filter is built. The whole class applies only when
 * udp.cloud.gateway.release-strategy.enabled is exactly true, so leaving the property out disables
 * it, unlike the request-log and repeat-request configurations, which default to on.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.UcgAutoConfiguration;
import cn.com.torlario.udp.cloud.gateway.config.UcgReleaseStrategyConfig;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgReleaseStrategyDepository;
import cn.com.torlario.udp.cloud.gateway.filter.UcgReleaseStrategyFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * UcgReleaseStrategy配置类
 *
 */
@AutoConfigureAfter(UcgAutoConfiguration.class)
@ConditionalOnProperty(name = "udp.cloud.gateway.release-strategy.enabled", havingValue = "true")
@EnableConfigurationProperties(UcgReleaseStrategyConfig.class)
public class UcgReleaseStrategyConfiguration {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 从配置中获取注册信息
     *
     * @param ucgReleaseStrategyConfig
     * @return
     */
    @Bean
    public UcgReleaseStrategyDepository getUcgReleaseStrategyDepository(UcgReleaseStrategyConfig ucgReleaseStrategyConfig) {
        return new UcgReleaseStrategyDepository(ucgReleaseStrategyConfig);
    }

    /**
     * 获取网关请求过滤器
     *
     * @param ucgReleaseStrategyDepository
     * @return
     */
    @Bean
    public UcgReleaseStrategyFilter getUcgReleaseStrategyFilter(UcgReleaseStrategyDepository ucgReleaseStrategyDepository) {
        logger.info("[udp-cloud-gateway]: register UcgReleaseStrategyFilter");
        // The filter receives the depository rather than the raw config, so strategy settings
        // reach it only through that object.
        return new UcgReleaseStrategyFilter(ucgReleaseStrategyDepository);
    }
}
