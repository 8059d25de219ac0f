/*
 * Holds the settings for rejecting repeated requests, bound from udp.cloud.gateway.repeat-request.
 * They cover the names under which a request carries its timestamp, nonce and signature, how long
 * entries are cached, the signing key, and which paths and HTTP methods are checked. The three
 * names default to constants on UcgUtils and both match lists start empty. Nothing here applies
 * the settings; other code reads them through the getters.
 */
package cn.com.torlario.udp.cloud.gateway.config;

import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.HttpMethod;

/**
 * <p>Title: UcgRepeatRequestConfig</p>
 * <p>Description: 防重复请求配置</p>
 */
@ConfigurationProperties("udp.cloud.gateway.repeat-request")
public class UcgRepeatRequestConfig extends UcgConfig {

    /**
     * 时间戳key
     */
    private String timestampName = UcgUtils.DEFAULT_TIMESTAMP_NAME;

    /**
     * 随机字符串key
     */
    private String nonceName = UcgUtils.DEFAULT_NONCE_NAME;

    /**
     * 签名key
     */
    private String signName = UcgUtils.DEFAULT_SIGN_NAME;

    /**
     * 缓存时间（毫秒）
     */
    private long cacheTimeMs = 60000L;

    /**
     * signKey
     */
    private String signKey = "CHANGE_ME_16BYTE";

    /**
     * 匹配路径
     */
    private List<String> paths = new ArrayList<>();

    /**
     * 匹配方法
     */
    private List<HttpMethod> methods = new ArrayList<>();

    public String getTimestampName() {
        return timestampName;
    }

    public void setTimestampName(String timestampName) {
        this.timestampName = timestampName;
    }

    public String getNonceName() {
        return nonceName;
    }

    public void setNonceName(String nonceName) {
        this.nonceName = nonceName;
    }

    public String getSignName() {
        return signName;
    }

    public void setSignName(String signName) {
        this.signName = signName;
    }

    /**
     * Value is in milliseconds, and the default 60000 means one minute. There is no range check,
     * so zero or a negative value is kept as given.
     */
    public long getCacheTimeMs() {
        return cacheTimeMs;
    }

    public void setCacheTimeMs(long cacheTimeMs) {
        this.cacheTimeMs = cacheTimeMs;
    }

    public String getSignKey() {
        return signKey;
    }

    public void setSignKey(String signKey) {
        this.signKey = signKey;
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    /**
     * Spring converts each configured name, such as POST, to an HttpMethod. The list returned is
     * the field itself, not a copy.
     */
    public List<HttpMethod> getMethods() {
        return methods;
    }

    public void setMethods(List<HttpMethod> methods) {
        this.methods = methods;
    }

}
