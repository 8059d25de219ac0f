/*
 * Registers the filter that rewrites request bodies, together with a depository built from
 * UcgRewriteRequestBodyConfig. Because matchIfMissing is false, the class stays off until
 * udp.cloud.gateway.rewrite-request-body.enabled is set to a value other than false. A
 * UcgRewriteRequestBodyHandler bean is optional; when none exists, the filter is constructed with
 * a null handler.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.UcgAutoConfiguration;
import cn.com.torlario.udp.cloud.gateway.config.UcgRewriteRequestBodyConfig;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgRewriteRequestBodyDepository;
import cn.com.torlario.udp.cloud.gateway.filter.UcgRewriteRequestBodyFilter;
import cn.com.torlario.udp.cloud.gateway.handler.UcgRewriteRequestBodyHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * 重写请求报文
 *
 */
@AutoConfigureAfter(UcgAutoConfiguration.class)
@ConditionalOnProperty(name = "udp.cloud.gateway.rewrite-request-body.enabled", matchIfMissing = false)
@EnableConfigurationProperties(UcgRewriteRequestBodyConfig.class)
public class UcgRewriteRequestBodyAutoConfiguration {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Bean
    public UcgRewriteRequestBodyDepository ucgRewriteRequestBodyDepository(UcgRewriteRequestBodyConfig config) {
        return new UcgRewriteRequestBodyDepository(config);
    }

    /**
     * With required = false, startup does not fail without a handler, but any rewrite logic the
     * application wants must come from such a bean, because this class creates none.
     */
    @Bean
    public UcgRewriteRequestBodyFilter ucgRewriteRequestBodyFilter(UcgRewriteRequestBodyDepository depository,
                                                                   @Autowired(required = false) UcgRewriteRequestBodyHandler handler) {
        logger.info("[udp-cloud-gateway]: register UcgRewriteRequestBodyFilter");
        return new UcgRewriteRequestBodyFilter(depository, handler);
    }

}
