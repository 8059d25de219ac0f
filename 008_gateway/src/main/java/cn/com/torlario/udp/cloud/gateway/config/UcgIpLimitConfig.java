/*
 * Binds the udp.cloud.gateway.ip-limit properties: a flag for where the client IP is read from,
 * plus a black list and a white list of address entries.
 */
package cn.com.torlario.udp.cloud.gateway.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Description: IP 黑白名单配置，每项为 ip 或 ip-ip
 */
@ConfigurationProperties("udp.cloud.gateway.ip-limit")
public class UcgIpLimitConfig extends UcgConfig {

    /**
     * 是否从代理请求头取 IP
     */
    private boolean withProxy;

    /**
     * Entries are kept as unparsed text. The list is empty by default rather than null.
     */
    private List<String> blackIps = new ArrayList<>();

    /**
     * Same text format as blackIps, and also empty by default.
     */
    private List<String> whiteIps = new ArrayList<>();

    /**
     * A primitive boolean, so it is false unless configured.
     */
    public boolean isWithProxy() {
        return withProxy;
    }

    public void setWithProxy(boolean withProxy) {
        this.withProxy = withProxy;
    }

    public List<String> getBlackIps() {
        return blackIps;
    }

    public void setBlackIps(List<String> blackIps) {
        this.blackIps = blackIps;
    }

    public List<String> getWhiteIps() {
        return whiteIps;
    }

    public void setWhiteIps(List<String> whiteIps) {
        this.whiteIps = whiteIps;
    }
}
