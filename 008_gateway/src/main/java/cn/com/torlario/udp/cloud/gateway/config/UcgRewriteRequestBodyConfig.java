/*
 * Binds the udp.cloud.gateway.rewrite-request-body properties into a list of path pattern strings.
 */
package cn.com.torlario.udp.cloud.gateway.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Description: 重写请求报文配置，paths 为 ant 路径
 */
@ConfigurationProperties("udp.cloud.gateway.rewrite-request-body")
public class UcgRewriteRequestBodyConfig extends UcgConfig {

    /**
     * Empty by default rather than null. The setter replaces the whole list.
     */
    private List<String> paths = new ArrayList<>();

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }
}
