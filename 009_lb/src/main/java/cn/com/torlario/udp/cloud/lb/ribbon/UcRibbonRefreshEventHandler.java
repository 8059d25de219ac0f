/*
 * Reacts to environment changes by tearing down all Ribbon client state whenever any changed key
 * contains ribbon., so later calls rebuild clients from the new settings.
 */
package cn.com.torlario.udp.cloud.lb.ribbon;

import cn.com.torlario.udp.cloud.lb.feign.UcCachingSpringLoadBalancerFactory;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;

public class UcRibbonRefreshEventHandler {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    protected SpringClientFactory springClientFactory;

    @Autowired(required = false)
    protected UcCachingSpringLoadBalancerFactory cachingSpringLoadBalancerFactory;

    /**
     * ribbon 配置变更时销毁所有子context及Feign负载均衡器缓存
     */
    public synchronized void exec(EnvironmentChangeEvent event) {
        // Every matching key is logged, not just the first; for example, the keys
        // user.ribbon.ReadTimeout and app.name set the flag once and log only the first key.
        Set<String> keys = event.getKeys();
        boolean ribbonChanged = false;
        for (String key : keys) {
            if (key.contains("ribbon.")) {
                logger.info("[udp-cloud]: ribbon refreshed {}", key);
                ribbonChanged = true;
            }
        }
        if (ribbonChanged) {
            // 所有子context都需要触发刷新逻辑
            logger.info("[udp-cloud]: ribbon destroy contexts {}", this.springClientFactory.getContextNames());
            // Destroys every child context, then empties the Feign balancer cache, which would
            // otherwise keep balancers bound to the old contexts.
            springClientFactory.destroy();
            if (cachingSpringLoadBalancerFactory != null) {
                cachingSpringLoadBalancerFactory.destroy();
            }
        }
    }

}
