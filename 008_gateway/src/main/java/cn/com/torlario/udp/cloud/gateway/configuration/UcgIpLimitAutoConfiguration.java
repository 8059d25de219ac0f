/*
 * Registers IP access limiting when udp.cloud.gateway.ip-limit.enabled is not false.
 * UcgIpLimitConfig is bound, wrapped in a UcgIpLimitDepository, and that depository is handed to
 * UcgIpLimitFilter. It is ordered after UcgAutoConfiguration and, unlike the Sentinel-based
 * configurations, requires no particular class on the classpath.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.UcgAutoConfiguration;
import cn.com.torlario.udp.cloud.gateway.config.UcgIpLimitConfig;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgIpLimitDepository;
import cn.com.torlario.udp.cloud.gateway.filter.UcgIpLimitFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * <p>Title: UcgIpLimitAutoConfiguration</p>
 * <p>Description: IP访问限制配置</p>
 */
@AutoConfigureAfter(UcgAutoConfiguration.class)
@ConditionalOnProperty(name = "udp.cloud.gateway.ip-limit.enabled", matchIfMissing = true)
@EnableConfigurationProperties(UcgIpLimitConfig.class)
public class UcgIpLimitAutoConfiguration {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Bean
    public UcgIpLimitDepository ucgIPLimitDepository(UcgIpLimitConfig properties) {
        return new UcgIpLimitDepository(properties);
    }

    @Bean
    public UcgIpLimitFilter ucgIPLimitFilter(UcgIpLimitDepository ucgIPLimitDepository) {
        // Spring matches the parameter by type, so the depository built by ucgIPLimitDepository
        // above is the one passed in.
        logger.info("[udp-cloud-gateway]: register UcgIPLimitFilter");
        return new UcgIpLimitFilter(ucgIPLimitDepository);
    }

}
