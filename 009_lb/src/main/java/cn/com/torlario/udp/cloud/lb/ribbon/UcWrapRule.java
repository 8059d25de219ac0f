/*
 * Wraps another Ribbon rule, passing client configuration to it when it accepts config and
 * delegating each server choice to it.
 */
package cn.com.torlario.udp.cloud.lb.ribbon;

import com.netflix.client.IClientConfigAware;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractLoadBalancerRule;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;

public class UcWrapRule extends AbstractLoadBalancerRule {

    private IRule rule;

    public void setRule(IRule rule) {
        this.rule = rule;
    }

    public IRule getRule() {
        return rule;
    }

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        if (this.rule instanceof IClientConfigAware) {
            IClientConfigAware configRule = (IClientConfigAware) this.rule;
            configRule.initWithNiwsConfig(clientConfig);
        }
    }

    @Override
    public Server choose(Object key) {
        // The load balancer is handed to the inner rule on every choose, since the load balancer
        // is set only on this wrapper.
        this.rule.setLoadBalancer(getLoadBalancer());
        return this.rule.choose(key);
    }
}
