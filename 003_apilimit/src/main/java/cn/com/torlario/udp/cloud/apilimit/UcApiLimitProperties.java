/*
 * Binds udp.cloud.api-limit: the paths that bypass the limit and the METHOD:pattern pairs that are
 * allowed, plus the enabled switch inherited from UcConfig. Both lists start empty rather than
 * null, so reading them before binding is possible.
 */
package cn.com.torlario.udp.cloud.apilimit;

import cn.com.torlario.udp.cloud.commons.config.UcConfig;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * API 限制配置
 */
@ConfigurationProperties("udp.cloud.api-limit")
public class UcApiLimitProperties extends UcConfig {

    /**
     * 忽略的路径
     */
    private List<String> ignorePaths = new ArrayList<>();

    /**
     * 允许的 API，如 GET:/users/{id}
     */
    private List<String> apis = new ArrayList<>();

    public List<String> getIgnorePaths() {
        return ignorePaths;
    }

    public void setIgnorePaths(List<String> ignorePaths) {
        this.ignorePaths = ignorePaths;
    }

    public List<String> getApis() {
        return apis;
    }

    public void setApis(List<String> apis) {
        this.apis = apis;
    }
}
