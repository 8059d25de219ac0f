/*
 * Discards every load-balancer client context once any changed key contains
 * udp.cloud.loadbalancer., so later calls rebuild contexts with the new rule settings;
 * synchronized serializes concurrent events.
 */
package cn.com.torlario.udp.cloud.lb.loadbalancer;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;

public class UcLoadbalancerRefreshEventHandler {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    protected LoadBalancerClientFactory clientFactory;

    /**
     * 清空负载均衡上下文，重新初始化
     */
    public synchronized void exec(EnvironmentChangeEvent event){
        Set<String> keys = event.getKeys();

        // 判断负载均衡配置是否变化
        boolean configChanged = false;
        for (String key : keys) {
            // contains, not startsWith, so the text may appear anywhere in the key; the loop
            // continues so every matching key is logged.
            if (key.contains("udp.cloud.loadbalancer.")) {
                logger.info("[udp-cloud]: loadbalancer refreshed {}", key);
                configChanged = true;
            }
        }

        if (configChanged) {
            logger.info("[udp-cloud]: loadbalancer destroy contexts {}", clientFactory.getContextNames());
            // Closes all cached contexts at once; each is recreated on its next use.
            clientFactory.destroy();
        }
    }
}
