/*
 * Collects Swagger UI display settings through chained setters and turns them into a
 * UcgSwaggerUiConfiguration in build, which fills each setting still null with a fixed default. A
 * caller gets a fresh instance from builder(), may seed it from an existing configuration with
 * copyOf, overrides single settings, then calls build. Setters change the one builder and return
 * it, so state builds up along the chain, and build reads the fields without clearing them, so it
 * can be called again.
 */
package cn.com.torlario.udp.cloud.gateway.swagger;

import static springfox.documentation.builders.BuilderDefaults.defaultIfAbsent;

import cn.com.torlario.udp.cloud.gateway.config.UcgSwaggerUiConfiguration;

import springfox.documentation.swagger.web.DocExpansion;
import springfox.documentation.swagger.web.ModelRendering;
import springfox.documentation.swagger.web.OperationsSorter;
import springfox.documentation.swagger.web.TagsSorter;
import springfox.documentation.swagger.web.UiConfiguration;

public class UcgSwaggerUiConfigurationBuilder {
    /**
     * Fields start null unless given an initializer here; null means build uses its default.
     */
    private Boolean deepLinking;

    private Boolean displayOperationId;

    private Integer defaultModelsExpandDepth;

    private Integer defaultModelExpandDepth;

    private ModelRendering defaultModelRendering;

    private Boolean displayRequestDuration;

    private DocExpansion docExpansion;

    /**
     * Held as Object; build puts false in its place while it is null.
     */
    private Object filter;

    private Integer maxDisplayedTags;

    private OperationsSorter operationsSorter;

    private Boolean showExtensions;

    private Boolean showCommonExtensions = false;

    private TagsSorter tagsSorter;

    /**
     * Starts at the library default, and build falls back to the same constant if a null is set
     * later.
     */
    private String[] supportedSubmitMethods = UiConfiguration.Constants.DEFAULT_SUBMIT_METHODS;

    private String validatorUrl;

    private String swaggerUiBaseUrl;

    private String v2Authorization;

    /**
     * Private, so builder() is the only way to get an instance.
     */
    private UcgSwaggerUiConfigurationBuilder() {
    }

    public static UcgSwaggerUiConfigurationBuilder builder() {
        return new UcgSwaggerUiConfigurationBuilder();
    }

    /**
     * defaultIfAbsent keeps the stored value when it is non-null and otherwise takes the second
     * argument, so an unset deepLinking becomes true while deepLinking(false) stays false. The
     * arguments are positional and many share the Boolean type, so their order must match the
     * constructor's parameters; a swap would compile and silently exchange settings. Settings
     * defaulted to null, such as maxDisplayedTags and validatorUrl, stay null when unset.
     */
    public UcgSwaggerUiConfiguration build() {
        return new UcgSwaggerUiConfiguration(
                defaultIfAbsent(deepLinking, true),
                defaultIfAbsent(displayOperationId, false),
                defaultIfAbsent(defaultModelsExpandDepth, 1),
                defaultIfAbsent(defaultModelExpandDepth, 1),
                defaultIfAbsent(defaultModelRendering, ModelRendering.EXAMPLE),
                defaultIfAbsent(displayRequestDuration, false),
                defaultIfAbsent(docExpansion, DocExpansion.NONE),
                defaultIfAbsent(filter, false),
                defaultIfAbsent(maxDisplayedTags, null),
                defaultIfAbsent(operationsSorter, OperationsSorter.ALPHA),
                defaultIfAbsent(showExtensions, false),
                defaultIfAbsent(showCommonExtensions, false),
                defaultIfAbsent(tagsSorter, TagsSorter.ALPHA),
                defaultIfAbsent(supportedSubmitMethods, UiConfiguration.Constants.DEFAULT_SUBMIT_METHODS),
                defaultIfAbsent(validatorUrl, null),
                defaultIfAbsent(swaggerUiBaseUrl, null),
                defaultIfAbsent(v2Authorization, null));
    }

    /**
     * Each setter stores its value as given, null included, and returns this builder; passing null
     * undoes an earlier call and lets build apply the default.
     */
    public UcgSwaggerUiConfigurationBuilder deepLinking(Boolean deepLinking) {
        this.deepLinking = deepLinking;
        return this;
    }

    public UcgSwaggerUiConfigurationBuilder displayOperationId(Boolean displayOperationId) {
        this.displayOperationId = displayOperationId;
        return this;
    }

    public UcgSwaggerUiConfigurationBuilder defaultModelsExpandDepth(Integer defaultModelsExpandDepth) {
        this.defaultModelsExpandDepth = defaultModelsExpandDepth;
        return this;
    }

    public UcgSwaggerUiConfigurationBuilder defaultModelExpandDepth(Integer defaultModelExpandDepth) {
        this.defaultModelExpandDepth = defaultModelExpandDepth;
        return this;
    }

    public UcgSwaggerUiConfigurationBuilder defaultModelRendering(ModelRendering defaultModelRendering) {
        this.defaultModelRendering = defaultModelRendering;
        return this;
    }

    public UcgSwaggerUiConfigurationBuilder displayRequestDuration(Boolean displayRequestDuration) {
        this.displayRequestDuration = displayRequestDuration;
        return this;
    }

    public UcgSwaggerUiConfigurationBuilder docExpansion(DocExpansion docExpansion) {
        this.docExpansion = docExpansion;
        return this;
    }

    public UcgSwaggerUiConfigurationBuilder filter(Object filter) {
        this.filter = filter;
        return this;
    }

    /**
     * No range check happens here; a non-null value reaches the configuration unchanged.
     */
    public UcgSwaggerUiConfigurationBuilder maxDisplayedTags(Integer maxDisplayedTags) {
        this.maxDisplayedTags = maxDisplayedTags;
        return this;
    }

    public UcgSwaggerUiConfigurationBuilder operationsSorter(OperationsSorter operationsSorter) {
        this.operationsSorter = operationsSorter;
        return this;
    }

    public UcgSwaggerUiConfigurationBuilder showExtensions(Boolean showExtensions) {
        this.showExtensions = showExtensions;
        return this;
    }

    /**
     * A null here replaces the false initializer, but build still yields false for it.
     */
    public UcgSwaggerUiConfigurationBuilder showCommonExtensions(Boolean showCommonExtensions) {
        this.showCommonExtensions = showCommonExtensions;
        return this;
    }

    public UcgSwaggerUiConfigurationBuilder tagsSorter(TagsSorter tagsSorter) {
        this.tagsSorter = tagsSorter;
        return this;
    }

    /**
     * The array reference is stored as passed; no copy is made here, so later edits by the caller
     * reach this builder.
     */
    public UcgSwaggerUiConfigurationBuilder supportedSubmitMethods(String[] supportedSubmitMethods) {
        this.supportedSubmitMethods = supportedSubmitMethods;
        return this;
    }

    public UcgSwaggerUiConfigurationBuilder validatorUrl(String validatorUrl) {
        this.validatorUrl = validatorUrl;
        return this;
    }

    public UcgSwaggerUiConfigurationBuilder swaggerUiBaseUrl(String swaggerUiBaseUrl) {
        this.swaggerUiBaseUrl = swaggerUiBaseUrl;
        return this;
    }

    public UcgSwaggerUiConfigurationBuilder v2Authorization(String v2Authorization) {
        this.v2Authorization = v2Authorization;
        return this;
    }

    /**
     * Leaves the builder untouched for a null source. Otherwise every setting is copied, nulls
     * included, so values set earlier on this builder are overwritten; call copyOf first and then
     * override single settings. A null setting in the source ends up as the default in build.
     */
    public UcgSwaggerUiConfigurationBuilder copyOf(UcgSwaggerUiConfiguration other) {
        if (other == null) {
            return this;
        }
        return deepLinking(other.getDeepLinking())
                .defaultModelExpandDepth(other.getDefaultModelExpandDepth())
                .defaultModelRendering(other.getDefaultModelRendering())
                .displayOperationId(other.getDisplayOperationId())
                .defaultModelsExpandDepth(other.getDefaultModelsExpandDepth())
                .displayRequestDuration(other.getDisplayRequestDuration())
                .docExpansion(other.getDocExpansion())
                .filter(other.getFilter())
                .maxDisplayedTags(other.getMaxDisplayedTags())
                .operationsSorter(other.getOperationsSorter())
                .showCommonExtensions(other.getShowCommonExtensions())
                .defaultModelExpandDepth(other.getDefaultModelExpandDepth())
                .showExtensions(other.getShowExtensions())
                .supportedSubmitMethods(other.getSupportedSubmitMethods())
                .tagsSorter(other.getTagsSorter())
                .validatorUrl(other.getValidatorUrl())
                .swaggerUiBaseUrl(other.getSwaggerBaseUiUrl())
                .v2Authorization(other.getV2Authorization());
    }
}
