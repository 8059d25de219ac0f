/*
 * Indexes retry rules by their resource name, parsed from per-rule JSON strings on reload, and
 * returns the first rule found among candidate keys.
 */
package cn.com.torlario.udp.cloud.gateway.depositories;

import cn.com.torlario.udp.cloud.gateway.config.UcgRetryConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 〈重试规则 仓库 〉
 */
public class UcgRetryDepository extends UcgDepository<UcgRetryConfig> {

    protected Map<String, UcgRetryConfig.Rule> ruleMap = new HashMap<>(16);

    public UcgRetryDepository(UcgRetryConfig config) {
        super(config);
    }

    @Override
    public void reload() {
        // Built in a local and assigned at the end, so the field is replaced whole.
        Map<String, UcgRetryConfig.Rule> newRuleMap = new HashMap<>(16);
        for (String ruleStr : ucgConfig.getRules()) {
            UcgRetryConfig.Rule rule = jsonParse(ruleStr, UcgRetryConfig.Rule.class);
            // Rules that fail to parse or have a blank resource are skipped; a later rule with the
            // same resource replaces an earlier one.
            if (rule == null || rule.getResource() == null || rule.getResource().trim().equals("")) {
                continue;
            }
            newRuleMap.put(rule.getResource(), rule);
        }
        ruleMap = newRuleMap;
    }

    public UcgRetryConfig.Rule getRule(String... keys) {
        // Keys are tried in the given order; with no keys or no hit the result is null.
        for (String key : keys) {
            UcgRetryConfig.Rule rule = this.ruleMap.get(key);
            if (rule != null) {
                return rule;
            }
        }
        return null;
    }


    public Map<String, UcgRetryConfig.Rule> getRules() {
        return ruleMap;
    }
}
