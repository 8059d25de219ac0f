/*
 * Nacos config source settings: the enabled switch and an optional group. The test sets it to
 * UC_GROUP so listeners load from that group instead of DEFAULT_GROUP.
 */
package cn.com.torlario.udp.cloud.config.nacos;

import cn.com.torlario.udp.cloud.commons.config.UcConfig;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Nacos 配置源配置
 */
@ConfigurationProperties("udp.cloud.config.nacos")
public class UcConfigNacosProperties extends UcConfig {

    /**
     * Nacos 分组，为空时用 spring.cloud.nacos.config.group
     */
    private String group;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
