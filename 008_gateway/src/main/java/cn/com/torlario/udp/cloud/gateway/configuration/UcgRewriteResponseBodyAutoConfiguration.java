/*
 * Registers the filter that rewrites response bodies, along with a depository built from
 * UcgRewriteResponseBodyConfig. The class is disabled by default, because matchIfMissing is false,
 * and turns on once udp.cloud.gateway.rewrite-response-body.enabled holds a value other than
 * false. It mirrors the request-body configuration: the application may provide a
 * UcgRewriteResponseBodyHandler, and if it does not, the filter gets null.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.UcgAutoConfiguration;
import cn.com.torlario.udp.cloud.gateway.config.UcgRewriteResponseBodyConfig;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgRewriteResponseBodyDepository;
import cn.com.torlario.udp.cloud.gateway.filter.UcgRewriteResponseBodyFilter;
import cn.com.torlario.udp.cloud.gateway.handler.UcgRewriteResponseBodyHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * 重写返回报文
 *
 */
@AutoConfigureAfter(UcgAutoConfiguration.class)
@ConditionalOnProperty(name = "udp.cloud.gateway.rewrite-response-body.enabled", matchIfMissing = false)
@EnableConfigurationProperties(UcgRewriteResponseBodyConfig.class)
public class UcgRewriteResponseBodyAutoConfiguration {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Bean
    public UcgRewriteResponseBodyDepository ucgRewriteResponseBodyDepository(UcgRewriteResponseBodyConfig config) {
        return new UcgRewriteResponseBodyDepository(config);
    }

    /**
     * Because the handler is injected with required = false, its absence does not stop the
     * context; this class defines no handler bean itself, so one must be supplied elsewhere for it
     * to be non-null.
     */
    @Bean
    public UcgRewriteResponseBodyFilter ucgRewriteResponseBodyFilter(UcgRewriteResponseBodyDepository depository,
                                                                     @Autowired(required = false) UcgRewriteResponseBodyHandler handler) {
        logger.info("[udp-cloud-gateway]: register UcgRewriteResponseBodyFilter");
        return new UcgRewriteResponseBodyFilter(depository, handler);
    }

}
