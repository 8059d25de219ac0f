/*
 * Builds load-balancer rule instances from a class name for the depository and wires each one into
 * the Spring context.
 */
package cn.com.torlario.udp.cloud.gateway.lb;

import com.netflix.loadbalancer.AbstractLoadBalancerRule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public class UcgLoadBalancerFactory {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final DefaultListableBeanFactory beanFactory;

    public UcgLoadBalancerFactory(DefaultListableBeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    public AbstractLoadBalancerRule create(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            AbstractLoadBalancerRule result = (AbstractLoadBalancerRule) BeanUtils.instantiateClass(clazz);
            beanFactory.autowireBean(result);
            return result;
        } catch (Exception e) {
            logger.error("[udp-cloud-gateway]: [LoadBalancer]", e);
        }
        return null;
    }
}
