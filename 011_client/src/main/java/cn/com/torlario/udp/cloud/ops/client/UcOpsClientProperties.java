/*
 * Holds three boolean switches, for API limits, load balancing and Sentinel, and exposes them
 * through getters and setters.
 */
package cn.com.torlario.udp.cloud.ops.client;

import org.springframework.beans.factory.annotation.Value;

public class UcOpsClientProperties {
    /**
     * Spring converts the literal "true", not a property placeholder, into the boolean; an
     * instance built with new keeps the default false.
     */
    @Value(value = "true")
    private boolean apiLimitEnabled;

    @Value(value = "true")
    private boolean loadBalancerEnabled;

    @Value(value = "true")
    private boolean sentinelEnabled;

    public boolean isApiLimitEnabled() {
        return apiLimitEnabled;
    }

    public void setApiLimitEnabled(boolean apiLimitEnabled) {
        this.apiLimitEnabled = apiLimitEnabled;
    }

    public boolean isLoadBalancerEnabled() {
        return loadBalancerEnabled;
    }

    public void setLoadBalancerEnabled(boolean loadBalancerEnabled) {
        this.loadBalancerEnabled = loadBalancerEnabled;
    }

    public boolean isSentinelEnabled() {
        return sentinelEnabled;
    }

    /**
     * Setters can overwrite the injected true after construction.
     */
    public void setSentinelEnabled(boolean sentinelEnabled) {
        this.sentinelEnabled = sentinelEnabled;
    }
}
