/*
 * Binds the udp.cloud.gateway.degrade-in properties into a list of raw rule strings, and defines
 * Rule, a Sentinel DegradeRule subtype that carries an optional custom response.
 */
package cn.com.torlario.udp.cloud.gateway.config;

import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Description: 入口熔断降级配置，rules 每项为一个 JSON 对象
 */
@ConfigurationProperties("udp.cloud.gateway.degrade-in")
public class UcgDegradeInConfig extends UcgConfig {

    /**
     * Held as unparsed strings. The list starts empty rather than null, and the setter replaces
     * the whole list.
     */
    private List<String> rules = new ArrayList<>();

    public List<String> getRules() {
        return rules;
    }

    public void setRules(List<String> rules) {
        this.rules = rules;
    }

    /**
     * 降级规则，可带熔断时的响应
     */
    public static class Rule extends DegradeRule {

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
}
