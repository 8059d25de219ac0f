/*
 * Adds retry support to the gateway. A pre-filter reads retry settings through a depository built
 * from UcgRetryConfig, and a separate retry filter is given the load balancer and the discovery
 * client. The two filters share no objects in this class, and only the pre-filter sees the
 * configuration. Besides the bean conditions in the class comment, the
 * udp.cloud.gateway.retry.enabled property must not be false.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.UcgAutoConfiguration;
import cn.com.torlario.udp.cloud.gateway.config.UcgRetryConfig;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgRetryDepository;
import cn.com.torlario.udp.cloud.gateway.filter.UcgRetryFilter;
import cn.com.torlario.udp.cloud.gateway.filter.UcgRetryPreFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryClientAutoConfiguration;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.loadbalancer.config.LoadBalancerAutoConfiguration;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.annotation.Bean;

/**
 * This configuration applies only when both a LoadBalancerClientFactory and a DiscoveryClient bean
 * exist. ConditionalOnBean sees only beans already defined, so this is ordered after the
 * auto-configurations that define them.
 */
@AutoConfigureAfter({UcgAutoConfiguration.class, LoadBalancerAutoConfiguration.class, SimpleDiscoveryClientAutoConfiguration.class})
@ConditionalOnBean({LoadBalancerClientFactory.class, DiscoveryClient.class})
@ConditionalOnProperty(name = "udp.cloud.gateway.retry.enabled", matchIfMissing = true)
@EnableConfigurationProperties(UcgRetryConfig.class)
public class UcgRetryAutoConfiguration {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    // A singleton used by the pre-filter; UcgRetryConfig is bound from properties through
    // @EnableConfigurationProperties on this class.
    @Bean
    public UcgRetryDepository ucgRetryDepository(UcgRetryConfig properties) {
        return new UcgRetryDepository(properties);
    }

    @Bean
    public UcgRetryPreFilter ucgRetryPreFilter(UcgRetryDepository depository) {
        logger.info("[udp-cloud-gateway]: register UcgRetryPreFilter");
        return new UcgRetryPreFilter(depository);
    }

    // Neither parameter is optional. The class condition checks for LoadBalancerClientFactory and
    // DiscoveryClient, while this method asks for a LoadBalancerClient, so a bean of that type
    // must also exist for the context to start.
    @Bean
    public UcgRetryFilter ucgRetryFilter(LoadBalancerClient loadBalancerClient, DiscoveryClient discoveryClient) {
        logger.info("[udp-cloud-gateway]: register UcgRetryFilter");
        return new UcgRetryFilter(loadBalancerClient, discoveryClient);
    }
}
