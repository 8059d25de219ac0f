/*
 * Builds and caches one Feign load balancer per client name from the Ribbon client factory's
 * per-client config, load balancer and server introspector. It keeps its own cache so destroy can
 * empty it, which lets the next create call rebuild balancers against fresh Ribbon contexts.
 */
package cn.com.torlario.udp.cloud.lb.feign;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ILoadBalancer;

import java.util.Map;

import org.springframework.cloud.client.loadbalancer.LoadBalancedRetryFactory;
import org.springframework.cloud.netflix.ribbon.ServerIntrospector;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.cloud.openfeign.ribbon.FeignLoadBalancer;
import org.springframework.cloud.openfeign.ribbon.RetryableFeignLoadBalancer;
import org.springframework.util.ConcurrentReferenceHashMap;

public class UcCachingSpringLoadBalancerFactory extends CachingSpringLoadBalancerFactory {

    /**
     * ConcurrentReferenceHashMap holds soft references by default, so entries may also be dropped
     * under memory pressure and are then rebuilt on the next create.
     */
    private volatile Map<String, FeignLoadBalancer> cache = new ConcurrentReferenceHashMap<>();

    public UcCachingSpringLoadBalancerFactory(SpringClientFactory factory) {
        super(factory);
    }

    public UcCachingSpringLoadBalancerFactory(SpringClientFactory factory,
                                              LoadBalancedRetryFactory loadBalancedRetryPolicyFactory) {
        super(factory, loadBalancedRetryPolicyFactory);
    }

    @Override
    public FeignLoadBalancer create(String clientName) {
        FeignLoadBalancer client = cache.get(clientName);
        if (client != null) {
            return client;
        }
        IClientConfig config = this.factory.getClientConfig(clientName);
        ILoadBalancer lb = this.factory.getLoadBalancer(clientName);
        ServerIntrospector serverIntrospector = this.factory.getInstance(clientName, ServerIntrospector.class);
        // When a retry factory is present, a retrying balancer is built; otherwise a plain one.
        FeignLoadBalancer balancer = (this.loadBalancedRetryFactory != null)
                ? new RetryableFeignLoadBalancer(lb, config, serverIntrospector, loadBalancedRetryFactory)
                : new FeignLoadBalancer(lb, config, serverIntrospector);
        // Two concurrent first calls for the same name may both build a balancer; the later put
        // replaces the earlier one.
        cache.put(clientName, balancer);
        return balancer;
    }

    public void destroy() {
        cache.clear();
    }

}
