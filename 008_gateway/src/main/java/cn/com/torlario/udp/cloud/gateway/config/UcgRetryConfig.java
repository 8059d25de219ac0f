/*
 * Binds the udp.cloud.gateway.retry properties into a list of raw rule strings. It also defines
 * Rule, the shape of one rule: the resource it covers, the number of retries, the response
 * statuses and request methods it applies to, and the RetryType that sets how a retry is done.
 */
package cn.com.torlario.udp.cloud.gateway.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Description: 重试配置，rules 每项为一个 JSON 对象
 */
@ConfigurationProperties("udp.cloud.gateway.retry")
public class UcgRetryConfig extends UcgConfig {

    /**
     * Unparsed rule strings, empty by default rather than null.
     */
    private List<String> rules = new ArrayList<>();

    public List<String> getRules() {
        return rules;
    }

    public void setRules(List<String> rules) {
        this.rules = rules;
    }

    /**
     * 重试规则，resource 如 RETRY:ROUTE:id、RETRY:SYS_GLOBAL
     */
    public static class Rule {

        private String resource;

        /**
         * A primitive int, so an unset value is 0 rather than null.
         */
        private int retries;

        /**
         * Both this collection of Spring HttpStatus values and the one of HttpMethod values below
         * start empty.
         */
        private Collection<HttpStatus> statuses = new ArrayList<>();

        private Collection<HttpMethod> methods = new ArrayList<>();

        /**
         * No default, so an unset type is null, which is distinct from none.
         */
        private RetryType retryType;

        public String getResource() {
            return resource;
        }

        public void setResource(String resource) {
            this.resource = resource;
        }

        public int getRetries() {
            return retries;
        }

        public void setRetries(int retries) {
            this.retries = retries;
        }

        public Collection<HttpStatus> getStatuses() {
            return statuses;
        }

        public void setStatuses(Collection<HttpStatus> statuses) {
            this.statuses = statuses;
        }

        public Collection<HttpMethod> getMethods() {
            return methods;
        }

        public void setMethods(Collection<HttpMethod> methods) {
            this.methods = methods;
        }

        public RetryType getRetryType() {
            return retryType;
        }

        public void setRetryType(RetryType retryType) {
            this.retryType = retryType;
        }
    }

    /**
     * none 不重试，same 重试同一实例，next 换下一个实例
     */
    public enum RetryType {
        none, same, next
    }
}
