/*
 * Builds one load balancer per service inside each load-balancer client context. The service name
 * comes from the context environment, a rule class is looked up by that name and then by the
 * default, instantiated through its String constructor, and autowired. When nothing is configured
 * or creation fails, a round-robin rule is used instead. The rule and a lazily resolved
 * instance-list supplier go to UcReactorServiceInstanceLoadBalancer.
 */
package cn.com.torlario.udp.cloud.lb.loadbalancer;

import cn.com.torlario.udp.cloud.lb.UcLoadBalancerProperties;
import cn.com.torlario.udp.cloud.lb.rule.IRule;
import cn.com.torlario.udp.cloud.lb.rule.UcRoundRobinRule;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.loadbalancer.core.ReactorLoadBalancer;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

public class UcLoadBalancerClientConfiguration {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Bean
    public ReactorLoadBalancer<ServiceInstance> reactorServiceInstanceLoadBalancer(Environment environment, LoadBalancerClientFactory loadBalancerClientFactory, DefaultListableBeanFactory beanFactory, UcLoadBalancerProperties properties) {
        // Each child context sets this property to its client name, for example orders for the
        // orders context.
        String name = environment.getProperty(LoadBalancerClientFactory.PROPERTY_NAME);
        IRule iRule = newRule(name, beanFactory, properties);
        if (iRule == null) {
            iRule = new UcRoundRobinRule(name);
        }
        logger.info("[udp-cloud]: iRule {}={}", name, iRule.getClass().getName());
        return new UcReactorServiceInstanceLoadBalancer(loadBalancerClientFactory
                .getLazyProvider(name, ServiceInstanceListSupplier.class), iRule, environment);
    }

    private IRule newRule(String name, DefaultListableBeanFactory beanFactory, UcLoadBalancerProperties properties) {
        String ruleClazz = null;
        try {
            ruleClazz = properties.getRuleClassNames().get(name);
            if (ruleClazz == null) {
                ruleClazz = properties.getDefaultRuleClassName();
            }
            if (ruleClazz == null) {
                return null;
            }
            // The rule class needs a public constructor taking a String, which receives the
            // service name.
            Constructor<?> constructor = Class.forName(ruleClazz).getConstructor(String.class);
            IRule iRule = (IRule) BeanUtils.instantiateClass(constructor, name);
            // Fills the rule's injection points from this bean factory without registering the
            // rule as a bean.
            beanFactory.autowireBean(iRule);
            return iRule;
        } catch (Exception e) {
            logger.error("[udp-cloud]: iRule [{}] instantiate error", ruleClazz, e);
            return null;
        }
    }

}
