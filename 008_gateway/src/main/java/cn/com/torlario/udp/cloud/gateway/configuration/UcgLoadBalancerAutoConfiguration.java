/*
 * Registers the gateway's load-balancing beans ahead of Ribbon's own auto-configuration: a factory
 * that builds rule instances from class names, and the depository that maps APIs, routes and
 * services to those rules. The depository bean takes both the bound UcgLoadBalancerConfig and the
 * factory, so Spring creates the factory first through the method parameters. The nested
 * configuration then makes Ribbon use UcgLoadBalancerRule for every client, and that rule reads
 * the depository each time it chooses a server.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.config.UcgLoadBalancerConfig;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgLoadBalancerDepository;
import cn.com.torlario.udp.cloud.gateway.lb.UcgLoadBalancerFactory;
import cn.com.torlario.udp.cloud.gateway.lb.UcgRibbonClientConfiguration;

import com.netflix.loadbalancer.AbstractLoadBalancerRule;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.netflix.ribbon.RibbonAutoConfiguration;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The whole class applies only when Ribbon's AbstractLoadBalancerRule is on the classpath and
 * udp.cloud.gateway.load-balancer-enabled is not set to false; a missing property counts as
 * enabled. It is ordered before RibbonAutoConfiguration so these beans are defined before Ribbon's
 * own.
 */
@AutoConfigureBefore(RibbonAutoConfiguration.class)
@ConditionalOnClass(AbstractLoadBalancerRule.class)
@ConditionalOnProperty(name = "udp.cloud.gateway.load-balancer-enabled", matchIfMissing = true)
@EnableConfigurationProperties(UcgLoadBalancerConfig.class)
public class UcgLoadBalancerAutoConfiguration {

    /**
     * Backs off if the context already holds a UcgLoadBalancerFactory, so a replacement factory is
     * the one handed to the depository below.
     */
    @Bean
    @ConditionalOnMissingBean
    public UcgLoadBalancerFactory ucgLoadBalancerFactory(DefaultListableBeanFactory beanFactory) {
        return new UcgLoadBalancerFactory(beanFactory);
    }

    /**
     * The method name becomes the bean name, so this bean is registered as
     * "UcgLoadBalancerDepository". Constructing it also stores it as the depository's static
     * instance, which UcgLoadBalancerRule reads.
     */
    @Bean
    public UcgLoadBalancerDepository UcgLoadBalancerDepository(UcgLoadBalancerConfig properties, UcgLoadBalancerFactory ucgLoadBalancerFactory) {
        return new UcgLoadBalancerDepository(properties, ucgLoadBalancerFactory);
    }

    /**
     * Applies only when Ribbon's SpringClientFactory class is present. It makes
     * UcgRibbonClientConfiguration, and so UcgLoadBalancerRule, the default for every Ribbon
     * client.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(SpringClientFactory.class)
    @ConditionalOnProperty(name = "udp.cloud.gateway.load-balancer-enabled", matchIfMissing = true)
    @AutoConfigureAfter({RibbonAutoConfiguration.class})
    @RibbonClients(defaultConfiguration = UcgRibbonClientConfiguration.class)
    public static class UcgRibbonAutoConfiguration {

    }
}
