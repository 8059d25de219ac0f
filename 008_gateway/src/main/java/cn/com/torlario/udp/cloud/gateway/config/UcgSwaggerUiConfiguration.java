/*
 * Extends springfox's UiConfiguration with one extra v2Authorization value, so that value appears
 * in the JSON that the UI settings are written out as.
 */
package cn.com.torlario.udp.cloud.gateway.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import springfox.documentation.swagger.web.DocExpansion;
import springfox.documentation.swagger.web.ModelRendering;
import springfox.documentation.swagger.web.OperationsSorter;
import springfox.documentation.swagger.web.TagsSorter;
import springfox.documentation.swagger.web.UiConfiguration;

/**
 * Description: swagger-ui 配置，增加 v2Authorization
 */
public class UcgSwaggerUiConfiguration extends UiConfiguration {

    /**
     * Final and set once in the constructor. The class has no setter for it.
     */
    private final String v2Authorization;

    public UcgSwaggerUiConfiguration(Boolean deepLinking, Boolean displayOperationId, Integer defaultModelsExpandDepth,
            Integer defaultModelExpandDepth, ModelRendering defaultModelRendering, Boolean displayRequestDuration,
            DocExpansion docExpansion, Object filter, Integer maxDisplayedTags, OperationsSorter operationsSorter,
            Boolean showExtensions, Boolean showCommonExtensions, TagsSorter tagsSorter, String[] supportedSubmitMethods,
            String validatorUrl, String swaggerBaseUiUrl, String v2Authorization) {
        // Passes every standard setting unchanged to the parent in the parent's argument order.
        // Only the last argument is kept here.
        super(deepLinking, displayOperationId, defaultModelsExpandDepth, defaultModelExpandDepth, defaultModelRendering,
                displayRequestDuration, docExpansion, filter, maxDisplayedTags, operationsSorter, showExtensions,
                showCommonExtensions, tagsSorter, supportedSubmitMethods, validatorUrl, swaggerBaseUiUrl);
        this.v2Authorization = v2Authorization;
    }

    /**
     * Fixes the JSON key as v2Authorization, whatever naming strategy the mapper uses.
     */
    @JsonProperty("v2Authorization")
    public String getV2Authorization() {
        return v2Authorization;
    }
}
