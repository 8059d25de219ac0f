/*
 * Holds options for the gateway's Swagger UI, bound from udp.cloud.gateway.swagger-ui. Unlike its
 * neighbours, it does not extend UcgConfig.
 */
package cn.com.torlario.udp.cloud.gateway.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>Title: UcgSwaggerConfig</p>
 * <p>Description: 网关配置swagger-ui</p>
 */
@ConfigurationProperties(prefix = "udp.cloud.gateway.swagger-ui")
public class UcgSwaggerConfig {

    @Value("/yusp-uaa/oauth/token?version=V2")
    private String validatorUrl;

    /**
     * Stays null, not empty, when nothing is configured, so readers must handle null.
     */
    private String[] supportedSubmitMethods;

    /**
     * True unless show-extensions is set to false.
     */
    private boolean showExtensions = true;

    private String v2Authorization;

    public String getValidatorUrl() {
        return validatorUrl;
    }

    public void setValidatorUrl(String validatorUrl) {
        this.validatorUrl = validatorUrl;
    }

    public String[] getSupportedSubmitMethods() {
        return supportedSubmitMethods;
    }

    public void setSupportedSubmitMethods(String[] supportedSubmitMethods) {
        this.supportedSubmitMethods = supportedSubmitMethods;
    }

    public boolean isShowExtensions() {
        return showExtensions;
    }

    public void setShowExtensions(boolean showExtensions) {
        this.showExtensions = showExtensions;
    }

    public String getV2Authorization() {
        return v2Authorization;
    }

    public void setV2Authorization(String v2Authorization) {
        this.v2Authorization = v2Authorization;
    }

}
