/*
 * Binds the udp.cloud.gateway.flow-in properties into two lists of raw JSON strings, one for
 * Sentinel gateway flow rules and one for API groups. It also defines the shapes those strings
 * describe: Rule adds a custom response to GatewayFlowRule, and ApiGroup gives a set of path
 * predicates a name.
 */
package cn.com.torlario.udp.cloud.gateway.config;

import com.alibaba.csp.sentinel.adapter.gateway.common.api.ApiPathPredicateItem;
import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayFlowRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Description: 入口限流配置，rules / apiGroups 每项为一个 JSON 对象
 */
@ConfigurationProperties("udp.cloud.gateway.flow-in")
public class UcgFlowInConfig extends UcgConfig {

    /**
     * Unparsed rule strings. The list starts empty rather than null.
     */
    private List<String> rules = new ArrayList<>();

    /**
     * Unparsed group strings, empty by default.
     */
    private List<String> apiGroups = new ArrayList<>();

    public List<String> getRules() {
        return rules;
    }

    public void setRules(List<String> rules) {
        this.rules = rules;
    }

    public List<String> getApiGroups() {
        return apiGroups;
    }

    public void setApiGroups(List<String> apiGroups) {
        this.apiGroups = apiGroups;
    }

    /**
     * 网关限流规则，可带限流时的响应
     */
    public static class Rule extends GatewayFlowRule {

        /**
         * Null when the rule sets no custom response.
         */
        private UcgResponse response;

        public UcgResponse getResponse() {
            return response;
        }

        public void setResponse(UcgResponse response) {
            this.response = response;
        }
    }

    /**
     * API 分组
     */
    public static class ApiGroup {

        private String apiName;

        /**
         * Starts empty. Because it is a set, equal predicate items are held only once.
         */
        private Set<ApiPathPredicateItem> predicateItems = new HashSet<>();

        public String getApiName() {
            return apiName;
        }

        public void setApiName(String apiName) {
            this.apiName = apiName;
        }

        public Set<ApiPathPredicateItem> getPredicateItems() {
            return predicateItems;
        }

        public void setPredicateItems(Set<ApiPathPredicateItem> predicateItems) {
            this.predicateItems = predicateItems;
        }
    }
}
