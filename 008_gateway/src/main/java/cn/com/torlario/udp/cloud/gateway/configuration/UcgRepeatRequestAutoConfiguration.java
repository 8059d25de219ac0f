/*
 * Sets up repeat-request checking: a depository wraps UcgRepeatRequestConfig, a nonce checker uses
 * that depository, and the filter receives both. The class is active unless
 * udp.cloud.gateway.repeat-request.enabled is set to false. The in-memory nonce checker is only a
 * default, so an application can supply its own UcgRepeatRequestNonceChecker and the filter will
 * receive that one instead.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.UcgAutoConfiguration;
import cn.com.torlario.udp.cloud.gateway.config.UcgRepeatRequestConfig;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgRepeatRequestDepository;
import cn.com.torlario.udp.cloud.gateway.filter.UcgRepeatRequestFilter;
import cn.com.torlario.udp.cloud.gateway.repeatrequest.UcgRepeatRequestMemNonceChecker;
import cn.com.torlario.udp.cloud.gateway.repeatrequest.UcgRepeatRequestNonceChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * 重复请求验证配置
 *
 */
@AutoConfigureAfter(UcgAutoConfiguration.class)
@ConditionalOnProperty(name = "udp.cloud.gateway.repeat-request.enabled", matchIfMissing = true)
@EnableConfigurationProperties(UcgRepeatRequestConfig.class)
public class UcgRepeatRequestAutoConfiguration {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Bean
    public UcgRepeatRequestDepository ucgRepeatRequestDepository(UcgRepeatRequestConfig properties) {
        return new UcgRepeatRequestDepository(properties);
    }

    @ConditionalOnMissingBean
    @Bean
    public UcgRepeatRequestNonceChecker ucgRepeatRequestNonceChecker(UcgRepeatRequestDepository depository) {
        logger.info("[udp-cloud-gateway]: register UcgRepeatRequestMemNonceChecker");
        return new UcgRepeatRequestMemNonceChecker(depository);
    }

    /**
     * Both arguments are required beans; when the default checker is used, the depository passed
     * here is the same singleton instance the memory checker holds.
     */
    @Bean
    public UcgRepeatRequestFilter ucgRepeatRequestFilter(UcgRepeatRequestDepository ucgRepeatRequestDepository,
                                                         UcgRepeatRequestNonceChecker ucgRepeatRequestNonceChecker) {
        logger.info("[udp-cloud-gateway]: register UcgRepeatRequestFilter");
        return new UcgRepeatRequestFilter(ucgRepeatRequestDepository, ucgRepeatRequestNonceChecker);
    }


}
