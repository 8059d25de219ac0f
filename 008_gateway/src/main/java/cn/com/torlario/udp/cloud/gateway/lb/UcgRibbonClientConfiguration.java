/*
 * Per-client Ribbon configuration that supplies UcgLoadBalancerRule as each client's IRule, tagged
 * with that client's name.
 */
package cn.com.torlario.udp.cloud.gateway.lb;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.IRule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.ribbon.RibbonClientName;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class UcgRibbonClientConfiguration {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Filled with the name of the Ribbon client whose context is being built; "client" remains if
     * nothing is injected.
     */
    @RibbonClientName
    private String name = "client";

    /**
     * Each client context gets its own rule instance. The name becomes the service id for the
     * "LB:*:<name>" default lookup, and the client config goes to the fallback rule.
     */
    @Bean
    public IRule ribbonRule(IClientConfig config) {
        UcgLoadBalancerRule iRule = new UcgLoadBalancerRule();
        iRule.setClientName(name);
        iRule.initWithNiwsConfig(config);
        logger.info("[udp-cloud-gateway]: register UcgLoadBalancerRule: {}", name);
        return iRule;
    }

}
