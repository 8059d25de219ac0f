/*
 * Binds the udp.cloud.gateway.instance-down properties into one list of instance id strings.
 */
package cn.com.torlario.udp.cloud.gateway.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Description: 实例下线配置，ids 为 host:port
 */
@ConfigurationProperties("udp.cloud.gateway.instance-down")
public class UcgInstanceDownConfig extends UcgConfig {

    /**
     * Empty by default rather than null, so no instance is listed until some are configured.
     */
    private List<String> ids = new ArrayList<>();

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }
}
