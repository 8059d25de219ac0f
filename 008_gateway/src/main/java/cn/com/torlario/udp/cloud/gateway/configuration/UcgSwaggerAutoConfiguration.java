/*
 * Sets up the gateway's Swagger support: a filter built from the route definition locator and the
 * Swagger resources provider, a default UI configuration assembled from UcgSwaggerConfig, and an
 * extension controller. All of it applies while springfox.documentation.enabled is true or absent.
 * A user-defined UiConfiguration bean displaces the default one, and setting
 * udp.cloud.gateway.swagger-api.enabled to false removes the controller.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.config.UcgSwaggerConfig;
import cn.com.torlario.udp.cloud.gateway.controller.UcgSwaggerExtController;
import cn.com.torlario.udp.cloud.gateway.filter.UcgSwaggerFilter;
import cn.com.torlario.udp.cloud.gateway.swagger.UcgSwaggerUiConfigurationBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.gateway.route.RouteDefinitionLocator;
import org.springframework.context.annotation.Bean;

import springfox.documentation.swagger.web.SwaggerResourcesProvider;
import springfox.documentation.swagger.web.UiConfiguration;

@ConditionalOnProperty(value = "springfox.documentation.enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(UcgSwaggerConfig.class)
public class UcgSwaggerAutoConfiguration {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The method name starts with a capital letter, so the bean is registered under the name
     * UcgSwaggerFilter. Both arguments must exist as beans for the context to start.
     */
    @Bean
    public UcgSwaggerFilter UcgSwaggerFilter(RouteDefinitionLocator locator,
                                           SwaggerResourcesProvider resourcesProvider) {
        return new UcgSwaggerFilter(locator, resourcesProvider);
    }

    /**
     * 用户未注册UiConfiguration时，按配置构建默认的UI配置
     *
     * @param config
     * @return
     */
    @Bean
    @ConditionalOnMissingBean
    UiConfiguration uiConfiguration(UcgSwaggerConfig config) {
        // Only these four config values are copied into the builder before build() produces the
        // UiConfiguration.
        UcgSwaggerUiConfigurationBuilder builder = UcgSwaggerUiConfigurationBuilder.builder();
        builder.validatorUrl(config.getValidatorUrl());
        builder.supportedSubmitMethods(config.getSupportedSubmitMethods());
        builder.showExtensions(config.isShowExtensions());
        builder.v2Authorization(config.getV2Authorization());
        return builder.build();
    }

    /**
     * 扩展接口，簒改提供的服务
     *
     * @return
     */
    @Bean
    @ConditionalOnProperty(name = "udp.cloud.gateway.swagger-api.enabled", matchIfMissing = true)
    public UcgSwaggerExtController ucgSwaggerExtController() {
        logger.info("[udp-cloud-gateway]: register UcgSwaggerExtController");
        return new UcgSwaggerExtController();
    }
}
