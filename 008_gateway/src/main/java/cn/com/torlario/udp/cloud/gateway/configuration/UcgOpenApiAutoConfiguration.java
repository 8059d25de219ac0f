/*
 * Wires the open API authentication chain. A depository built from UcgOpenApiConfig properties
 * feeds both UcgOpenApiFilter and the HTTP checker. The checker beans are collected into a list,
 * which the factory receives and the filter then gets through the factory. The @Order values on
 * the checker methods set each one's position in that injected list, so simple comes before JWT
 * and JWT before HTTP. No enabling property guards the filter here; only the JWT token controller
 * can be switched off.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.config.UcgOpenApiConfig;
import cn.com.torlario.udp.cloud.gateway.controller.UcgJwtTokenController;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgOpenApiDepository;
import cn.com.torlario.udp.cloud.gateway.filter.UcgOpenApiFilter;
import cn.com.torlario.udp.cloud.gateway.openapi.UcgOpenApiAuthChecker;
import cn.com.torlario.udp.cloud.gateway.openapi.UcgOpenApiAuthCheckerFactory;
import cn.com.torlario.udp.cloud.gateway.openapi.UcgOpenApiHttpAuthChecker;
import cn.com.torlario.udp.cloud.gateway.openapi.UcgOpenApiIgnoreAuthChecker;
import cn.com.torlario.udp.cloud.gateway.openapi.UcgOpenApiJwtAuthChecker;
import cn.com.torlario.udp.cloud.gateway.openapi.UcgOpenApiSimpleAuthChecker;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;

/**
 * 开放API认证配置
 *
 */
@EnableConfigurationProperties(UcgOpenApiConfig.class)
public class UcgOpenApiAutoConfiguration {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Bean
    public UcgOpenApiDepository ucgOpenApiDepository(UcgOpenApiConfig properties) {
        return new UcgOpenApiDepository(properties);
    }

    @Bean
    public UcgOpenApiFilter openApiFilter(UcgOpenApiDepository ucgOpenApiDepository,
                                           UcgOpenApiAuthCheckerFactory ucgOpenApiAuthCheckerFactory) {
        logger.info("[udp-cloud-gateway]: register UcgOpenApiFilter");
        return new UcgOpenApiFilter(ucgOpenApiDepository, ucgOpenApiAuthCheckerFactory);
    }

    @Bean
    public UcgOpenApiAuthCheckerFactory ucgOpenApiAuthCheckerFactory(List<UcgOpenApiAuthChecker> checkers) {
        for(UcgOpenApiAuthChecker checker : checkers) {
            logger.info("[udp-cloud-gateway]: register UcgOpenApiAuthChecker-{}", checker.getClass().getSimpleName());
        }
        return new UcgOpenApiAuthCheckerFactory(checkers);
    }

    /**
     * Order 1 is the lowest value among the checkers declared here, so this bean is placed ahead
     * of them wherever it is injected into an ordered list.
     */
    @Bean
    @Order(1)
    public UcgOpenApiIgnoreAuthChecker ucgOpenApiIgnoreAuthChecker(){
        return new UcgOpenApiIgnoreAuthChecker();
    }

    @Bean
    @Order(2)
    public UcgOpenApiAuthChecker ucgOpenApiSimpleAuthChecker(){
        return new UcgOpenApiSimpleAuthChecker();
    }

    @Bean
    @Order(3)
    public UcgOpenApiAuthChecker ucgOpenApiJwtAuthChecker(){
        return new UcgOpenApiJwtAuthChecker();
    }

    /**
     * Order 4 puts the HTTP checker after the other three declared here. The load balancer is
     * optional: without a LoadBalancerClient bean the checker is built with null and the context
     * still starts.
     */
    @Bean
    @Order(4)
    public UcgOpenApiAuthChecker ucgOpenApiHttpAuthChecker(UcgOpenApiDepository depository,
                                                       @Autowired(required = false) LoadBalancerClient loadBalancer){
        return new UcgOpenApiHttpAuthChecker(depository,loadBalancer);
    }

    /**
     * The controller is registered unless udp.cloud.gateway.open-api-jwt-api.enabled is set to
     * false; a missing property counts as enabled.
     */
    @Bean
    @ConditionalOnProperty(name = "udp.cloud.gateway.open-api-jwt-api.enabled", matchIfMissing = true)
    public UcgJwtTokenController ucgJwtTokenController() {
        logger.info("[udp-cloud-gateway]: register UcgJwtTokenController");
        return new UcgJwtTokenController();
    }
}
