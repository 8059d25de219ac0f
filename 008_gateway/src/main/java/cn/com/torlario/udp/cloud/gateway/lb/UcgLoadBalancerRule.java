/*
 * Ribbon rule installed for every client that decides, per request, which rule actually chooses
 * the server. choose asks the static depository for a rule configured for the current request's
 * open API, route or service. It falls back to its own ZoneAvoidanceRule when the depository is
 * missing, disabled or has no rule. Before choosing, the selected rule is pointed at a
 * GrayLoadBalancer wrapping this client's balancer, because one cached rule can be reached from
 * more than one client.
 */
package cn.com.torlario.udp.cloud.gateway.lb;

import cn.com.torlario.udp.cloud.gateway.context.UcgContext;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgLoadBalancerDepository;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractLoadBalancerRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneAvoidanceRule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.web.server.ServerWebExchange;

public class UcgLoadBalancerRule extends AbstractLoadBalancerRule {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Fallback rule owned by this instance; it is the only rule that receives the client config
     * through initWithNiwsConfig.
     */
    protected ZoneAvoidanceRule sysRule =  new ZoneAvoidanceRule();

    /**
     * Service id used for the "LB:*" default lookup; it stays "" until setClientName is called.
     */
    private String clientName = "";

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    @Override
    public Server choose(Object key) {
        AbstractLoadBalancerRule rule = sysRule;
        UcgLoadBalancerDepository depository = UcgLoadBalancerDepository.getInstance();
        if (depository != null && depository.isEnabled()) {
            AbstractLoadBalancerRule cacheRule = getRule();
            if (cacheRule != null) {
                rule = cacheRule;
            }
        }

        logger.trace("[udp-cloud-gateway]: [LoadBalancer] {} -> {} {}", clientName, rule.getClass().getSimpleName(), rule.hashCode());

        // A new wrapper on each call replaces whatever balancer an earlier client set on the
        // shared rule.
        rule.setLoadBalancer(new GrayLoadBalancer(getLoadBalancer()));
        return rule.choose(key);
    }

    private AbstractLoadBalancerRule getRule() {
        UcgLoadBalancerDepository depository = UcgLoadBalancerDepository.getInstance();

        ServerWebExchange exchange = UcgContext.getExchange();
        if (exchange == null) {
            // 无请求上下文时使用服务级默认规则
            return depository.getRule(null, null, clientName);
        }

        // A true attribute skips the API and route rules and goes straight to the service default.
        Boolean useDefault = exchange.getAttribute(UcgUtils.DEFAULT_LOAD_BALANCER_ATTR);
        if (useDefault != null && useDefault) {
            return depository.getRule(null, null, clientName);
        }

        String openApiId = exchange.getAttribute(UcgUtils.REQUEST_OPEN_API_ID_ATTR);
        Route route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
        String routeId = null;
        if (route != null) {
            routeId = route.getId();
        }

        // Either id may be null, and the depository then skips that level; with no route
        // attribute, for example, the lookup goes API, then service default.
        return depository.getRule(openApiId, routeId, clientName);
    }

    /**
     * Rules from the depository are not given this config; they only see the balancer set in
     * choose.
     */
    public void initWithNiwsConfig(IClientConfig iClientConfig) {
        sysRule.initWithNiwsConfig(iClientConfig);
    }
}
