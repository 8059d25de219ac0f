/*
 * Registers the actuator address filter for servlet applications. It is active unless
 * udp.cloud.actuate-ip-limit.enabled is set to false, and only when the actuator endpoint classes
 * are present. The filter is built from the server settings, which supply the error page path, and
 * from the ip-limit properties, which UcActuateIpLimitAutoConfiguration enables under the same
 * property and class conditions. It is mapped only to the actuator base path.
 */
package cn.com.torlario.udp.cloud.actuate.iplimit;

import cn.com.torlario.udp.cloud.actuate.iplimit.filter.UcActuateIpLimitWebFilter;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.autoconfigure.endpoint.web.WebEndpointProperties;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;

/**
 * @description: 注册 filter
 *
 **/
@ConditionalOnProperty(name = "udp.cloud.actuate-ip-limit.enabled", matchIfMissing = true)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnClass(Endpoint.class)
public class UcActuateIpLimitWebAutoConfiguration {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Bean
    public FilterRegistrationBean<UcActuateIpLimitWebFilter> ucActuateIpLimitWebFilter(ServerProperties serverProperties,
                                                                                      WebEndpointProperties webEndpointProperties,
                                                                                      UcActuateIpLimitProperties properties) {

        FilterRegistrationBean<UcActuateIpLimitWebFilter> registrationBean = new FilterRegistrationBean<>();
        UcActuateIpLimitWebFilter filter = new UcActuateIpLimitWebFilter(serverProperties, properties);
        registrationBean.setFilter(filter);

        ArrayList<String> urls = new ArrayList<>();
        urls.add(webEndpointProperties.getBasePath() + "/*");
        registrationBean.setUrlPatterns(urls);
        // Highest precedence puts the address check ahead of the other registered filters, so a
        // refused client is turned away before any later filter handles the request.
        registrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE);
        logger.info("[udp-cloud]: register UcWebServletFilter with urlPatterns: {}", urls);
        return registrationBean;
    }


}
