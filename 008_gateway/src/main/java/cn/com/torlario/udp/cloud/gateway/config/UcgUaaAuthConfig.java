/*
 * Binds the udp.cloud.gateway.uaa-auth properties: path strings, where the token is read from (a
 * header name or a request parameter name), and the session context class name.
 */
package cn.com.torlario.udp.cloud.gateway.config;

import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Description: UAA 认证配置
 */
@ConfigurationProperties("udp.cloud.gateway.uaa-auth")
public class UcgUaaAuthConfig extends UcgConfig {

    /**
     * Plain path strings, empty by default rather than null.
     */
    private List<String> ignorePaths = new ArrayList<>();

    /**
     * Defaults to the same UcgUtils.TOKEN_KEY_NAME constant as the open-API token name.
     */
    private String tokenHeaderName = UcgUtils.TOKEN_KEY_NAME;

    /**
     * No default, so it is null unless configured.
     */
    private String tokenParamName;

    /**
     * A class name held as text, defaulting to UcgUtils.DEFAULT_SESSION_CONTEXT_CLASS.
     */
    private String sessionContextClass = UcgUtils.DEFAULT_SESSION_CONTEXT_CLASS;

    public List<String> getIgnorePaths() {
        return ignorePaths;
    }

    public void setIgnorePaths(List<String> ignorePaths) {
        this.ignorePaths = ignorePaths;
    }

    public String getTokenHeaderName() {
        return tokenHeaderName;
    }

    public void setTokenHeaderName(String tokenHeaderName) {
        this.tokenHeaderName = tokenHeaderName;
    }

    public String getTokenParamName() {
        return tokenParamName;
    }

    public void setTokenParamName(String tokenParamName) {
        this.tokenParamName = tokenParamName;
    }

    public String getSessionContextClass() {
        return sessionContextClass;
    }

    public void setSessionContextClass(String sessionContextClass) {
        this.sessionContextClass = sessionContextClass;
    }
}
