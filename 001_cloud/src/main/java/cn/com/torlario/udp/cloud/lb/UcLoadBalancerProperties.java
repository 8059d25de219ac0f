/*
 * Binds properties under udp.cloud.loadbalancer that choose which rule class each service's load
 * balancer uses.
 */
package cn.com.torlario.udp.cloud.lb;

import cn.com.torlario.udp.cloud.commons.config.UcConfig;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("udp.cloud.loadbalancer")
public class UcLoadBalancerProperties extends UcConfig {

    /**
     * Fallback rule class for services absent from ruleClassNames; when it is also unset, round
     * robin is used.
     */
    private String defaultRuleClassName;

    /**
     * Keys are service names matched against each load-balancer context name; values are fully
     * qualified rule class names.
     */
    private Map<String, String> ruleClassNames = new HashMap<>();

    public String getDefaultRuleClassName() {
        return defaultRuleClassName;
    }

    public void setDefaultRuleClassName(String defaultRuleClassName) {
        this.defaultRuleClassName = defaultRuleClassName;
    }

    public Map<String, String> getRuleClassNames() {
        return ruleClassNames;
    }

    public void setRuleClassNames(Map<String, String> ruleClassNames) {
        this.ruleClassNames = ruleClassNames;
    }

}
