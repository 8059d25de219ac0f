/*
 * Supplies the actuator address filter as a bean for reactive applications, under the same enable
 * property and actuator class condition as the servlet variant.
 */
package cn.com.torlario.udp.cloud.actuate.iplimit;

import cn.com.torlario.udp.cloud.actuate.iplimit.filter.UcgActuateIpLimitWebFluxFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.autoconfigure.endpoint.web.WebEndpointProperties;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;

/**
 * @description: 注册 filter
 *
 **/
@ConditionalOnProperty(name = "udp.cloud.actuate-ip-limit.enabled", matchIfMissing = true)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@ConditionalOnClass(Endpoint.class)
public class UcActuateIpLimitWebFluxAutoConfiguration {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * WebFlux applies WebFilter beans to every request with no URL mapping, which is why the
     * filter receives the endpoint properties and checks the base path itself.
     */
    @Bean
    public UcgActuateIpLimitWebFluxFilter ucgActuateIpLimitWebFluxFilter(WebEndpointProperties webEndpointProperties,
                                                                         UcActuateIpLimitProperties properties) {
        logger.info("[udp-cloud]: register UcgActuateIpLimitWebFluxFilter");
        return new UcgActuateIpLimitWebFluxFilter(webEndpointProperties, properties);
    }


}
