/*
 * Abstract base for choosing one instance of a service: subclasses get the request and the
 * candidate instances and return the pick wrapped in a Response.
 */
package cn.com.torlario.udp.cloud.lb.rule;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.Response;

/**
 * 负载均衡策略
 */
public abstract class IRule {

    /**
     * Service id given at construction; the shown subclasses use it only in warning logs.
     */
    protected final String serviceId;

    public IRule(final String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * 选择一个实例
     */
    public abstract Response<ServiceInstance> getInstanceResponse(Request request, List<ServiceInstance> instances);

}
