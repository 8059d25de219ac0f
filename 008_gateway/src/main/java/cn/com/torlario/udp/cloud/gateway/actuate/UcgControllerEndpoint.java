/*
 * Serves a read-only Spring Boot actuator endpoint, id "ucg", that reports which gateway features
 * are active and how each one is set up. Every request looks up the needed depository or config
 * bean from the application context through getBean, which gives null when no such bean exists.
 * The root path builds a map of feature name to true/false through the addEnabled overloads. Each
 * feature path first calls addCommon: a missing bean turns the reply into a NOT_FOUND error, and
 * otherwise the map starts with "enabled" followed by that feature's settings. Client secrets are
 * masked before they are returned.
 */
package cn.com.torlario.udp.cloud.gateway.actuate;

import cn.com.torlario.udp.cloud.gateway.config.UcgConfig;
import cn.com.torlario.udp.cloud.gateway.config.UcgMetricsConfig;
import cn.com.torlario.udp.cloud.gateway.config.UcgOpenApiConfig;
import cn.com.torlario.udp.cloud.gateway.config.UcgRequestLogConfig;
import cn.com.torlario.udp.cloud.gateway.config.UcgRewriteRequestBodyConfig;
import cn.com.torlario.udp.cloud.gateway.config.UcgRewriteResponseBodyConfig;
import cn.com.torlario.udp.cloud.gateway.config.UcgUaaAuthConfig;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgBodyDecryptDepository;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgDegradeInDepository;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgDepository;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgFlowInDepository;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgInstanceDownDepository;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgIpLimitDepository;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgOpenApiDepository;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgRepeatRequestDepository;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgRetryDepository;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgRewriteRequestBodyDepository;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgRewriteResponseBodyDepository;
import cn.com.torlario.udp.cloud.gateway.exception.UcgException;
import cn.com.torlario.udp.cloud.gateway.openapi.UcgOpenApiAuthChecker;
import cn.com.torlario.udp.cloud.gateway.uaa.UcgUaaAuthChecker;

import com.alibaba.csp.sentinel.adapter.gateway.common.api.GatewayApiDefinitionManager;
import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayRuleManager;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.web.annotation.RestControllerEndpoint;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;

import reactor.core.publisher.Mono;

/**
 * @description 对外提供的api接口
 **/
@RestControllerEndpoint(id = "ucg")
public class UcgControllerEndpoint {

    /**
     * Used for every bean lookup, so a feature whose bean was never registered simply shows as
     * absent instead of breaking the endpoint.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 获取功能开关状态
     */
    @GetMapping(value = {"/"})
    public Mono<Map<String, Object>> enabled() {
        // Beans are looked up on each call rather than injected, so any of them may be null here;
        // addEnabled treats null the same as disabled.
        final UcgInstanceDownDepository instanceDownDepository = getBean(UcgInstanceDownDepository.class);
        final UcgIpLimitDepository ipLimitDepository = getBean(UcgIpLimitDepository.class);
        final UcgOpenApiDepository openApiDepository = getBean(UcgOpenApiDepository.class);
        final UcgFlowInDepository flowInDepository = getBean(UcgFlowInDepository.class);
        final UcgDegradeInDepository degradeInDepository = getBean(UcgDegradeInDepository.class);
        final UcgRetryDepository retryDepository = getBean(UcgRetryDepository.class);
        final UcgRepeatRequestDepository repeatRequestDepository = getBean(UcgRepeatRequestDepository.class);
        final UcgBodyDecryptDepository bodyDecryptDepository = getBean(UcgBodyDecryptDepository.class);
        final UcgUaaAuthConfig ucgUaaAuthConfig = getBean(UcgUaaAuthConfig.class);
        final UcgRequestLogConfig ucgRequestLogConfig = getBean(UcgRequestLogConfig.class);
        final UcgMetricsConfig ucgMetricsConfig = getBean(UcgMetricsConfig.class);
        final UcgRewriteRequestBodyConfig ucgRewriteRequestBodyConfig = getBean(UcgRewriteRequestBodyConfig.class);
        final UcgRewriteResponseBodyConfig ucgRewriteResponseBodyConfig = getBean(UcgRewriteResponseBodyConfig.class);
        // A LinkedHashMap keeps the keys in insertion order, so the JSON lists features in the
        // order of the calls below, for example {"instanceDown":false,"ipLimit":true,...} when
        // only the IP limit bean exists and is enabled.
        Map<String, Object> rt = new LinkedHashMap<>();
        addEnabled(rt, "instanceDown", instanceDownDepository);
        addEnabled(rt, "ipLimit", ipLimitDepository);
        addEnabled(rt, "openApi", openApiDepository);
        addEnabled(rt, "flowIn", flowInDepository);
        addEnabled(rt, "degradeIn", degradeInDepository);
        addEnabled(rt, "retry", retryDepository);
        addEnabled(rt, "repeatRequest", repeatRequestDepository);
        addEnabled(rt, "bodyDecrypt", bodyDecryptDepository);
        addEnabled(rt, "uaaAuth", ucgUaaAuthConfig);
        addEnabled(rt, "requestLog", ucgRequestLogConfig);
        addEnabled(rt, "metrics", ucgMetricsConfig);
        addEnabled(rt, "rewriteRequestBody", ucgRewriteRequestBodyConfig);
        addEnabled(rt, "rewriteResponseBody", ucgRewriteResponseBodyConfig);
        return Mono.just(rt);
    }

    /**
     * Writes true only when the bean exists and reports itself enabled, and false for a missing or
     * disabled bean, so every key is always present in the root map.
     */
    public void addEnabled(Map<String, Object> rt, String key, UcgDepository<?> depository) {
        if (depository != null && depository.isEnabled()) {
            rt.put(key, true);
        } else {
            rt.put(key, false);
        }
    }

    /**
     * Same rule as the depository overload, applied to config beans, which the root map reports
     * alongside the depositories.
     */
    public void addEnabled(Map<String, Object> rt, String key, UcgConfig config) {
        if (config != null && config.isEnabled()) {
            rt.put(key, true);
        } else {
            rt.put(key, false);
        }
    }

    /**
     * 实例下线管理
     */
    @GetMapping(value = {"/instanceDown"})
    public Mono<Map<String, Object>> instanceDown() {
        final UcgInstanceDownDepository instanceDownDepository = getBean(UcgInstanceDownDepository.class);
        Map<String, Object> rt = new LinkedHashMap<>();
        // addCommon returning true means the bean is absent, so the client gets 404; a present but
        // disabled bean still returns 200 with "enabled": false and its settings.
        if (addCommon(instanceDownDepository, rt)) {
            return Mono.error(new UcgException(HttpStatus.NOT_FOUND));
        }

        // The depository is known to be non-null from here on, because the null case returned
        // above.
        rt.put("instanceId", instanceDownDepository.getInstanceId());
        rt.put("isDown", instanceDownDepository.isDown());
        rt.put("ids", instanceDownDepository.getIds());
        return Mono.just(rt);
    }

    /**
     * IP黑白名单管理
     */
    @GetMapping(value = {"/ipLimit"})
    public Mono<Map<String, Object>> ipLimit() {
        final UcgIpLimitDepository ipLimitDepository = getBean(UcgIpLimitDepository.class);
        Map<String, Object> rt = new LinkedHashMap<>();
        if (addCommon(ipLimitDepository, rt)) {
            return Mono.error(new UcgException(HttpStatus.NOT_FOUND));
        }
        rt.put("blackIps", ipLimitDepository.getBlackIpAreas());
        rt.put("whiteIps", ipLimitDepository.getWhiteIpAreas());
        return Mono.just(rt);
    }

    /**
     * openApi配置管理
     */
    @GetMapping(value = {"/openApi"})
    public Mono<Map<String, Object>> openApi() {
        final UcgOpenApiDepository openApiDepository = getBean(UcgOpenApiDepository.class);
        Map<String, Object> rt = new LinkedHashMap<>();
        if (addCommon(openApiDepository, rt)) {
            return Mono.error(new UcgException(HttpStatus.NOT_FOUND));
        }

        // getBeanProvider streams every registered checker and yields an empty list when none
        // exist, so this never fails on a missing bean, unlike getBean.
        List<UcgOpenApiAuthChecker> checkers = applicationContext.getBeanProvider(UcgOpenApiAuthChecker.class)
                .stream()
                .collect(Collectors.toList());
        List<String> checkerNames = new ArrayList<>();
        for (UcgOpenApiAuthChecker checker : checkers) {
            // Only the implementing class names are reported, which shows which checkers are
            // active without serialising the checker objects themselves.
            checkerNames.add(checker.getClass().getName());
        }
        rt.put("openApiAuthCheckers", checkerNames);

        rt.put("ignorePaths", openApiDepository.getIgnorePaths());
        rt.put("clientIdName", openApiDepository.getClientIdName());
        rt.put("clientSecretName", openApiDepository.getClientSecretName());
        rt.put("keepClientSecret", openApiDepository.isKeepClientSecret());
        rt.put("httpAuthUrl", openApiDepository.getHttpAuthUrl());
        rt.put("defaultClientId", openApiDepository.getDefaultClientId());
        // The default secret is reported as "***" when one is set and as null when it is not, so a
        // caller can tell whether a value exists without seeing it.
        rt.put("defaultClientSecret", openApiDepository.getDefaultClientSecret() == null ? null : "***");
        rt.put("paths", openApiDepository.getPaths());
        rt.put("antPaths", openApiDepository.getAntPaths());

        // A fresh map of new Client objects is built so the cached clients are not altered by
        // masking the secret; HashMap means the user order in the output is not fixed.
        Map<String, UcgOpenApiConfig.Client> users = new HashMap<>(16);
        Map<String, UcgOpenApiConfig.Client> cachedUserMap = openApiDepository.getClients();
        for (String userName : cachedUserMap.keySet()) {
            UcgOpenApiConfig.Client cachedClient = cachedUserMap.get(userName);
            UcgOpenApiConfig.Client client = new UcgOpenApiConfig.Client();
            client.setPathIds(cachedClient.getPathIds());
            client.setAuthType(cachedClient.getAuthType());
            client.setClientId(cachedClient.getClientId());
            // Masked unconditionally, so a client without a secret also shows "***".
            client.setClientSecret("***");
            users.put(userName, client);
        }
        rt.put("users", users);


        return Mono.just(rt);
    }


    /**
     * 限流配置管理：入向
     */
    @GetMapping(value = {"/flowIn"})
    public Mono<Map<String, Object>> flowIn() {
        final UcgFlowInDepository flowInDepository = getBean(UcgFlowInDepository.class);
        Map<String, Object> rt = new LinkedHashMap<>();
        if (addCommon(flowInDepository, rt)) {
            return Mono.error(new UcgException(HttpStatus.NOT_FOUND));
        }
        // The depository's configured rules are shown next to Sentinel's GatewayRuleManager rules,
        // the rules Sentinel currently holds, so the two can be compared.
        rt.put("rules", flowInDepository.getRules());
        rt.put("gatewayFlowRules", GatewayRuleManager.getRules());
        rt.put("apiGroups", flowInDepository.getApiGroups());
        // Same pairing for API groups: the depository's groups next to the definitions held by
        // Sentinel's GatewayApiDefinitionManager.
        rt.put("apiDefinitions", GatewayApiDefinitionManager.getApiDefinitions());
        return Mono.just(rt);
    }

    /**
     * 降级配置管理：入向
     */
    @GetMapping(value = {"/degradeIn"})
    public Mono<Map<String, Object>> degradeIn() {
        final UcgDegradeInDepository degradeInDepository = getBean(UcgDegradeInDepository.class);
        Map<String, Object> rt = new LinkedHashMap<>();
        if (addCommon(degradeInDepository, rt)) {
            return Mono.error(new UcgException(HttpStatus.NOT_FOUND));
        }
        rt.put("rules", degradeInDepository.getRules());
        // DegradeRuleManager.getRules gives the degrade rules currently held by Sentinel, listed
        // next to the depository's own rules.
        rt.put("degradeRules", DegradeRuleManager.getRules());
        return Mono.just(rt);
    }

    /**
     * 重试配置
     */
    @GetMapping(value = {"/retry"})
    public Mono<Map<String, Object>> retry() {
        final UcgRetryDepository retryDepository = getBean(UcgRetryDepository.class);
        Map<String, Object> rt = new LinkedHashMap<>();
        if (addCommon(retryDepository, rt)) {
            return Mono.error(new UcgException(HttpStatus.NOT_FOUND));
        }
        rt.put("rules", retryDepository.getRules());
        return Mono.just(rt);
    }

    /**
     * 防重放
     */
    @GetMapping(value = {"repeatRequest"})
    public Mono<Map<String, Object>> repeatRequest() {
        final UcgRepeatRequestDepository repeatRequestDepository = getBean(UcgRepeatRequestDepository.class);
        Map<String, Object> rt = new LinkedHashMap<>();
        if (addCommon(repeatRequestDepository, rt)) {
            return Mono.error(new UcgException(HttpStatus.NOT_FOUND));
        }

        rt.put("paths", repeatRequestDepository.getPaths());
        rt.put("methods", repeatRequestDepository.getMethods());
        // Reported as a raw millisecond count, as the depository returns it.
        rt.put("cacheTimeMs", repeatRequestDepository.getCacheTimeMs());
        return Mono.just(rt);
    }

    /**
     * 请求体解密
     */
    @GetMapping(value = {"bodyDecrypt"})
    public Mono<Map<String, Object>> bodyDecrypt() {
        final UcgBodyDecryptDepository bodyDecryptDepository = getBean(UcgBodyDecryptDepository.class);
        Map<String, Object> rt = new LinkedHashMap<>();
        // No settings beyond "enabled" are returned for this feature, so a present bean yields a
        // map holding only that key.
        if (addCommon(bodyDecryptDepository, rt)) {
            return Mono.error(new UcgException(HttpStatus.NOT_FOUND));
        }
        return Mono.just(rt);
    }

    /**
     * Token鉴权
     */
    @GetMapping(value = {"/uaaAuth"})
    public Mono<Map<String, Object>> uaaAuth() {
        final UcgUaaAuthConfig ucgUaaAuthConfig = getBean(UcgUaaAuthConfig.class);
        // The checker may be absent even when the config exists; that case is reported as a null
        // class name rather than as an error.
        final UcgUaaAuthChecker ucgUaaAuthChecker = getBean(UcgUaaAuthChecker.class);
        Map<String, Object> rt = new LinkedHashMap<>();
        // Presence of the config alone decides between 404 and a normal reply; the checker is not
        // required.
        if (addCommon(ucgUaaAuthConfig, rt)) {
            return Mono.error(new UcgException(HttpStatus.NOT_FOUND));
        }
        rt.put("uaaAuthChecker", ucgUaaAuthChecker == null ? null : ucgUaaAuthChecker.getClass().getName());
        rt.put("ignorePaths", ucgUaaAuthConfig.getIgnorePaths());
        return Mono.just(rt);
    }

    /**
     * 请求日志
     */
    @GetMapping(value = {"/requestLog"})
    public Mono<Map<String, Object>> requestLog() {
        final UcgRequestLogConfig ucgRequestLogConfig = getBean(UcgRequestLogConfig.class);
        Map<String, Object> rt = new LinkedHashMap<>();
        // Like bodyDecrypt, only the "enabled" flag is returned.
        if (addCommon(ucgRequestLogConfig, rt)) {
            return Mono.error(new UcgException(HttpStatus.NOT_FOUND));
        }
        return Mono.just(rt);
    }


    /**
     * 指标统计
     */
    @GetMapping(value = {"/metrics"})
    public Mono<Map<String, Object>> metrics() {
        final UcgMetricsConfig ucgMetricsConfig = getBean(UcgMetricsConfig.class);
        Map<String, Object> rt = new LinkedHashMap<>();
        if (addCommon(ucgMetricsConfig, rt)) {
            return Mono.error(new UcgException(HttpStatus.NOT_FOUND));
        }
        return Mono.just(rt);
    }


    /**
     * 转发前修改请求
     */
    @GetMapping(value = {"rewriteRequestBody"})
    public Mono<Map<String, Object>> rewriteRequestBody() {
        // This path reads the request-rewrite depository, while the root map reads the matching
        // config bean for the same feature name.
        final UcgRewriteRequestBodyDepository rewriteRequestBodyDepository = getBean(UcgRewriteRequestBodyDepository.class);
        Map<String, Object> rt = new LinkedHashMap<>();
        if (addCommon(rewriteRequestBodyDepository, rt)) {
            return Mono.error(new UcgException(HttpStatus.NOT_FOUND));
        }
        rt.put("paths", rewriteRequestBodyDepository.getPaths());
        return Mono.just(rt);
    }


    /**
     * 转发后修改响应
     */
    @GetMapping(value = {"rewriteResponseBody"})
    public Mono<Map<String, Object>> rewriteResponseBody() {
        final UcgRewriteResponseBodyDepository rewriteResponseBodyDepository = getBean(UcgRewriteResponseBodyDepository.class);
        Map<String, Object> rt = new LinkedHashMap<>();
        if (addCommon(rewriteResponseBodyDepository, rt)) {
            return Mono.error(new UcgException(HttpStatus.NOT_FOUND));
        }
        rt.put("paths", rewriteResponseBodyDepository.getPaths());
        return Mono.just(rt);
    }

    /**
     * Returns true to mean the bean is missing, which callers turn into 404; otherwise "enabled"
     * is added first so it leads the reply map.
     */
    private boolean addCommon(UcgDepository<?> depository, Map<String, Object> rt) {
        if (depository == null) {
            return true;
        }
        rt.put("enabled", depository.isEnabled());
        return false;
    }

    /**
     * Config overload with the same contract: true for null, else "enabled" is recorded and false
     * is returned.
     */
    private boolean addCommon(UcgConfig config, Map<String, Object> rt) {
        if (config == null) {
            return true;
        }
        rt.put("enabled", config.isEnabled());
        return false;
    }

    /**
     * Formats an epoch-millisecond value in the JVM default time zone, for example 0 becomes
     * 1970-01-01 00:00:00.000 under UTC; null gives an empty string.
     */
    private String formatTime(Long time) {
        if (time == null) {
            return "";
        }
        // SimpleDateFormat is not thread-safe, so a new instance is made for each call rather than
        // shared across concurrent requests.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return sdf.format(new Date(time));
    }

    /**
     * Returns null instead of throwing when no bean of the type is defined, or when several are,
     * since NoUniqueBeanDefinitionException extends NoSuchBeanDefinitionException.
     */
    private <T> T getBean(Class<T> clazz) {
        try {
            // Other exceptions from getBean, such as a failure while creating the bean, are not
            // caught and reach the caller.
            return applicationContext.getBean(clazz);
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }

}
