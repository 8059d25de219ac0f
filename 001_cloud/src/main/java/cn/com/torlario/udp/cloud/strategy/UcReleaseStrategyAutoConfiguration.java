/*
 * Active only when udp.cloud.release-strategy.enabled is "true", this configuration makes outgoing
 * calls carry the headers named by UcUtils constants, copied from the incoming request. It
 * registers a Feign RequestInterceptor bean. Once all singletons exist, it also appends a header
 * interceptor to every @LoadBalanced RestTemplate injected here. It is ordered before
 * LoadBalancerAutoConfiguration.
 */
package cn.com.torlario.udp.cloud.strategy;

import cn.com.torlario.udp.cloud.strategy.interceptor.AddHeaderFeignInterceptor;
import cn.com.torlario.udp.cloud.strategy.interceptor.AddHeaderRestTemplateInterceptor;

import feign.RequestInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.client.loadbalancer.LoadBalancerAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

/**
 * 灰度发布支持
 */
@EnableConfigurationProperties(UcReleaseStrategyProperties.class)
@ConditionalOnProperty(name = "udp.cloud.release-strategy.enabled", havingValue = "true")
@AutoConfigureBefore(LoadBalancerAutoConfiguration.class)
public class UcReleaseStrategyAutoConfiguration {

    @LoadBalanced
    @Autowired(required = false)
    List<RestTemplate> restTemplates = Collections.emptyList();

    /**
     * 往 RestTemplate 添加版本号
     */
    @Bean
    public SmartInitializingSingleton customRestTemplateInitializer() {
        // Runs after all singletons are created, so the injected list is complete before
        // interceptors are changed.
        return () -> restTemplates.forEach(restTemplate -> {
            // A copy is built and set back, keeping the existing interceptors and placing the
            // header interceptor last.
            List<ClientHttpRequestInterceptor> list = new ArrayList<>(restTemplate.getInterceptors());
            list.add(new AddHeaderRestTemplateInterceptor());
            restTemplate.setInterceptors(list);
        });
    }

    /**
     * 往 FeignClient 添加版本号
     *
     * @return RequestInterceptor
     */
    @Bean
    public RequestInterceptor addHeaderFeignInterceptor() {
        // Exposed as a bean so Feign clients in the context apply it to their requests.
        return new AddHeaderFeignInterceptor();
    }
}
