package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.UcgAutoConfiguration;
import cn.com.torlario.udp.cloud.gateway.actuate.UcgHttpTagsProvider;
import cn.com.torlario.udp.cloud.gateway.config.UcgMetricsConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * <p>Title: UcgMetricsConfiguration</p>
 * <p>Description: 指标配置</p>
 */
@AutoConfigureAfter(UcgAutoConfiguration.class)
@ConditionalOnProperty(name = "udp.cloud.gateway.metrics.enabled", matchIfMissing = true)
@EnableConfigurationProperties(UcgMetricsConfig.class)
public class UcgMetricsConfiguration {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 注册http指标标签提供者
     */
    @Bean
    public UcgHttpTagsProvider ucgHttpTagsProvider() {
        // This is registered unconditionally while metrics.enabled is not false, because there is
        // no ConditionalOnMissingBean to let an application supply its own.
        logger.info("[udp-cloud-gateway]: register UcgHttpTagsProvider");
        return new UcgHttpTagsProvider();
    }

}
