/*
 * Keeps the gateway's table of load-balancing rules: resource keys such as "LB:API:<apiId>",
 * "LB:ROUTE:<routeId>" or the service default "LB:*" map to rule class names, and rule instances
 * are built lazily through UcgLoadBalancerFactory and cached. reload rebuilds the key-to-class
 * table from the JSON rule strings in the config and carries over cached instances whose class is
 * unchanged, so their internal state survives. getRule resolves a request by API, then route, then
 * service default. The last-constructed depository is published through a static field for
 * UcgLoadBalancerRule to find.
 */
package cn.com.torlario.udp.cloud.gateway.depositories;

import cn.com.torlario.udp.cloud.gateway.config.UcgLoadBalancerConfig;
import cn.com.torlario.udp.cloud.gateway.lb.UcgLoadBalancerFactory;

import com.netflix.loadbalancer.AbstractLoadBalancerRule;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UcgLoadBalancerDepository extends UcgDepository<UcgLoadBalancerConfig> {

    /**
     * Service-default resource; its instances are cached per service under "LB:*:<serviceId>", all
     * sharing this prefix.
     */
    public static final String DEFAULT_RESOURCE = "LB:*";

    /**
     * Overwritten by each constructor call, so the last depository built wins; null until one is
     * built.
     */
    protected static UcgLoadBalancerDepository instance;

    protected final UcgLoadBalancerFactory loadBalancerFactory;
    protected Map<String, AbstractLoadBalancerRule> ruleMap = new ConcurrentHashMap<>();
    /**
     * The LinkedHashMap keeps the configured rule order for getConfigs; reload replaces it whole
     * rather than modifying it.
     */
    protected Map<String, String> configMap = new LinkedHashMap<>();

    public UcgLoadBalancerDepository(UcgLoadBalancerConfig config, UcgLoadBalancerFactory loadBalancerFactory) {
        super(config);
        this.loadBalancerFactory = loadBalancerFactory;
        instance = this;
    }

    public static UcgLoadBalancerDepository getInstance() {
        return instance;
    }

    @Override
    public synchronized void reload() {
        parseLoadBalancers();
    }

    private void parseLoadBalancers() {
        Map<String, AbstractLoadBalancerRule> newRuleMap = new ConcurrentHashMap<>();
        Map<String, String> newConfigMap = new LinkedHashMap<>();

        // For a resource listed twice, the later entry's class wins in the new table.
        for (String ruleStr : ucgConfig.getRules()) {
            UcgLoadBalancerConfig.Rule rule = jsonParse(ruleStr, UcgLoadBalancerConfig.Rule.class);
            if (rule == null) {
                logger.error("[udp-cloud-gateway]: rule parse error: {}", ruleStr);
                continue;
            }
            newConfigMap.put(rule.getResource(), rule.getRuleClassName());
            String oldType = configMap.get(rule.getResource());
            // An instance is carried over only when the resource existed before with the same
            // class. For example, if "LB:API:42" moves from RoundRobinRule to RandomRule, its
            // instance is dropped and rebuilt on next use.
            if (oldType == null || !oldType.equals(rule.getRuleClassName())) {
                continue;
            }
            AbstractLoadBalancerRule oldRule = ruleMap.get(rule.getResource());
            if (oldRule == null) {
                continue;
            }
            newRuleMap.put(rule.getResource(), oldRule);
        }

        // Service-default instances live under "LB:*:<serviceId>", not under a configured resource
        // key, so the loop above does not reach them. They are copied here only when the default
        // class is the same before and after; if the default was removed or changed, all of them
        // are discarded.
        if (configMap.get(DEFAULT_RESOURCE) != null && newConfigMap.get(DEFAULT_RESOURCE) != null
                && configMap.get(DEFAULT_RESOURCE).equals(newConfigMap.get(DEFAULT_RESOURCE))) {
            for (String key : ruleMap.keySet()) {
                if (key.startsWith(DEFAULT_RESOURCE)) {
                    AbstractLoadBalancerRule oldRule = ruleMap.get(key);
                    if (oldRule == null) {
                        continue;
                    }
                    newRuleMap.put(key, oldRule);
                }
            }
        }

        // Resources missing from the new config lose their instances, since only carried-over
        // entries are in the new map.
        configMap = newConfigMap;
        ruleMap = newRuleMap;
    }

    /**
     * Returns null when nothing applies, including when all three ids are null or the configured
     * class cannot be built, and the caller then falls back. An API rule whose class fails to
     * build falls through to the route and then to the default.
     */
    public AbstractLoadBalancerRule getRule(String apiId, String routeId, String serviceId) {
        if (apiId != null) {
            String key = "LB:API:" + apiId;
            AbstractLoadBalancerRule rule = getRuleInstance(key, key);
            if( rule != null) {
                return rule;
            }
        }

        if (routeId != null) {
            String key = "LB:ROUTE:" + routeId;
            AbstractLoadBalancerRule rule = getRuleInstance(key, key);
            if( rule != null) {
                return rule;
            }
        }

        if (serviceId != null) {
            if (configMap.get(DEFAULT_RESOURCE) != null) {
                // Gives one instance per service: with "LB:*" set to a class, services "orders"
                // and "users" get separate instances under "LB:*:orders" and "LB:*:users".
                return getRuleInstance(DEFAULT_RESOURCE, "LB:*:" + serviceId);
            }
        }

        return null;
    }

    /**
     * The cache is a concurrent map read without a lock, and creation takes the same lock as
     * reload, once per key. A failed creation is not cached, so it is retried on the next call.
     */
    protected AbstractLoadBalancerRule getRuleInstance(String configKey, String cacheKey) {
        AbstractLoadBalancerRule rule = ruleMap.get(cacheKey);
        if (rule != null) {
            return rule;
        }
        String clazz = configMap.get(configKey);
        if (clazz == null) {
            return null;
        }
        synchronized (this) {
            // Inside the lock the class is read again from configMap, because reload may have
            // swapped the table since the unlocked check. computeIfAbsent keeps two threads from
            // building the same key twice.
            rule = ruleMap.computeIfAbsent(cacheKey, key -> loadBalancerFactory.create(configMap.get(configKey)));
        }
        return rule;
    }

    /**
     * Returns the live table; a reload replaces the field, so a caller holding the old map keeps
     * seeing the old content.
     */
    public Map<String, String> getConfigs() {
        return configMap;
    }

    /**
     * Builds a new map from cache key to the class name of each instance built so far; keys never
     * requested are absent.
     */
    public Map<String, String> getRules() {
        Map<String, String> rt = new LinkedHashMap<>();
        for (String key : ruleMap.keySet()) {
            String value = ruleMap.get(key).getClass().getName();
            rt.put(key, value);
        }
        return rt;
    }

}
