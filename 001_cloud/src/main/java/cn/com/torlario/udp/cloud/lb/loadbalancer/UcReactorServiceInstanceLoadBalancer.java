/*
 * Chooses a service instance per request in two stages: an optional gray-release filter narrows
 * the candidates using request headers, then the configured IRule picks one from what remains.
 * Filtering applies only when a release-strategy switch is on, the request carries client request
 * data, and a version or region header is present. A version header outranks region; its JSON
 * value maps service ids to the metadata value an instance must carry. An empty match falls back
 * to all instances only when the fault-tolerant header is true; otherwise the empty list goes to
 * the rule.
 */
package cn.com.torlario.udp.cloud.lb.loadbalancer;

import cn.com.torlario.udp.cloud.commons.constant.ReleaseStrategyConstant;
import cn.com.torlario.udp.cloud.commons.constant.RouteType;
import cn.com.torlario.udp.cloud.commons.util.JsonUtil;
import cn.com.torlario.udp.cloud.commons.util.UcUtils;
import cn.com.torlario.udp.cloud.lb.rule.IRule;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.RequestDataContext;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.loadbalancer.core.NoopServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.core.ReactorServiceInstanceLoadBalancer;
import org.springframework.cloud.loadbalancer.core.SelectedInstanceCallback;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Mono;

public class UcReactorServiceInstanceLoadBalancer implements ReactorServiceInstanceLoadBalancer {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider;

    private final IRule iRule;

    private final Environment environment;

    public UcReactorServiceInstanceLoadBalancer(ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider,
                                                IRule iRule, Environment environment) {
        this.serviceInstanceListSupplierProvider = serviceInstanceListSupplierProvider;
        this.iRule = iRule;
        this.environment = environment;
    }

    @Override
    @SuppressWarnings("ReactiveStreamsUnusedPublisher")
    public Mono<Response<ServiceInstance>> choose(Request request) {
        // Without a supplier in the context a no-op supplier is used, which emits no list, so the
        // returned Mono completes empty.
        ServiceInstanceListSupplier supplier = serviceInstanceListSupplierProvider.getIfAvailable(NoopServiceInstanceListSupplier::new);
        // next() takes only the first list emitted, so each call makes one choice.
        return supplier.get(request).next()
                .map(serviceInstances -> {
                    // 处理灰度路由
                    List<ServiceInstance> filteredServiceInstances = getGrayInstances(serviceInstances, request);
                    Response<ServiceInstance> serviceInstanceResponse = iRule.getInstanceResponse(request, filteredServiceInstances);
                    // Suppliers that track selections are told the chosen instance, but only when
                    // the rule returned one.
                    if (supplier instanceof SelectedInstanceCallback && serviceInstanceResponse.hasServer()) {
                        ((SelectedInstanceCallback) supplier).selectedServiceInstance(serviceInstanceResponse.getServer());
                    }
                    return serviceInstanceResponse;
                });
    }

    public IRule getIRule() {
        return iRule;
    }

    /**
     * 灰度路由
     */
    private List<ServiceInstance> getGrayInstances(List<ServiceInstance> instances, Request request) {
        // Null or empty lists pass through, which also keeps filterInstancesByHeader from reading
        // the first element of an empty list.
        if (CollectionUtils.isEmpty(instances)) {
            return instances;
        }
        // 灰度发布开关
        boolean isGrayEnabled4Gateway = Boolean.TRUE.equals(environment.getProperty("udp.cloud.gateway.release-strategy.enabled", boolean.class));
        boolean isGrayEnabled4Client = Boolean.TRUE.equals(environment.getProperty("udp.cloud.release-strategy.enabled", boolean.class));
        if (!isGrayEnabled4Gateway && !isGrayEnabled4Client) {
            return instances;
        }
        // Only a RequestDataContext carries the outgoing client request headers; without one
        // (e.g. a choice by service id alone) nothing is narrowed.
        if (!(request.getContext() instanceof RequestDataContext)) {
            return instances;
        }
        RequestDataContext context = (RequestDataContext) request.getContext();
        HttpHeaders headers = context.getClientRequest().getHeaders();
        // Without a version or region header the request is routed normally.
        if (isStrategyMatch(headers)) {
            return getMatchedInstances(instances, headers);
        }
        // 正常 获取服务
        return instances;
    }

    private boolean isStrategyMatch(HttpHeaders headers) {
        return headers.getFirst(UcUtils.UDP_REGION_HEADER) != null ||
                headers.getFirst(UcUtils.UDP_VERSION_HEADER) != null;
    }

    /**
     * 获取匹配的 instances
     */
    private List<ServiceInstance> getMatchedInstances(List<ServiceInstance> instances, HttpHeaders headers) {
        List<ServiceInstance> matchServers;
        String udpVersion = headers.getFirst(UcUtils.UDP_VERSION_HEADER);
        String udpRegion = headers.getFirst(UcUtils.UDP_REGION_HEADER);

        // Version wins: when both headers are sent, region is ignored.
        if (udpVersion != null) {
            // Encoded forms of the JSON start and end tokens are restored so the value can be
            // parsed as JSON.
            udpVersion = udpVersion.replace(ReleaseStrategyConstant.JSON_TOKEN_START_ENCODED, ReleaseStrategyConstant.JSON_TOKEN_START);
            udpVersion = udpVersion.replace(ReleaseStrategyConstant.JSON_TOKEN_END_ENCODED, ReleaseStrategyConstant.JSON_TOKEN_END);
            matchServers = filterInstancesByHeader(instances, RouteType.VERSION, udpVersion);
        } else {
            if (udpRegion != null) {
                udpRegion = udpRegion.replace(ReleaseStrategyConstant.JSON_TOKEN_START_ENCODED, ReleaseStrategyConstant.JSON_TOKEN_START);
                udpRegion = udpRegion.replace(ReleaseStrategyConstant.JSON_TOKEN_END_ENCODED, ReleaseStrategyConstant.JSON_TOKEN_END);
            }
            // Reached only with a region header, because isStrategyMatch required at least one of
            // the two.
            matchServers = filterInstancesByHeader(instances, RouteType.REGION, udpRegion);
        }
        // 为空，则判断是否容灾
        if (CollectionUtils.isEmpty(matchServers)) {
            // An absent header or any value other than true parses as false, so the empty result
            // is kept.
            boolean faultTolerant = Boolean.parseBoolean(headers.getFirst(UcUtils.UDP_FAULT_TOLERANT_HEADER));
            if (faultTolerant) {
                // 容灾
                return instances;
            } else {
                logger.warn("[udp-cloud] can not find match service instance by udp release strategy");
            }
        }

        return matchServers;
    }

    /**
     * 从请求头中版本或者区域的标识判断过滤服务列表
     */
    List<ServiceInstance> filterInstancesByHeader(List<ServiceInstance> instances, RouteType routeType, String headerValue) {
        List<ServiceInstance> filterServers = new ArrayList<>();
        // The first instance's service id names the service for the whole list.
        String appName = instances.get(0).getServiceId();
        // Example: the value {"orders":"v2"} for service orders gives v2, keeping only instances
        // whose metadata entry named by RouteType.VERSION equals v2.
        Map<String, String> map = JsonUtil.toObject(headerValue, new TypeReference<Map<String, String>>() {
        });
        String value = map == null ? null : map.get(appName);
        // With no entry for this service, or a value that parses to null, the list is returned
        // unnarrowed, so the fault-tolerant check never triggers.
        if (value == null) {
            return instances;
        }
        for (ServiceInstance instance : instances) {
            Map<String, String> metadata = instance.getMetadata();
            // Calling equals on value copes with instances lacking the metadata entry; they are
            // dropped.
            if (value.equals(metadata.get(routeType.getMetadataName()))) {
                filterServers.add(instance);
            }
        }
        return filterServers;
    }
}
