/*
 * Binds the udp.cloud.gateway.release-strategy property into a single raw string.
 */
package cn.com.torlario.udp.cloud.gateway.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Description: 发布策略配置，content 为 UcgReleaseStrategyEntity 的 JSON
 */
@ConfigurationProperties("udp.cloud.gateway.release-strategy")
public class UcgReleaseStrategyConfig extends UcgConfig {

    /**
     * Kept as unparsed text, null until configured.
     */
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
