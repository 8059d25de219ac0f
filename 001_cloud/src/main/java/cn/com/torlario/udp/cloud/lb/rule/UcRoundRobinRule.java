/*
 * Rotates through instances using a counter shared by all calls on this rule object. Each call
 * advances the counter and reduces it modulo the candidate count; an empty list returns
 * EmptyResponse.
 */
package cn.com.torlario.udp.cloud.lb.rule;

import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultResponse;
import org.springframework.cloud.client.loadbalancer.EmptyResponse;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.Response;

/**
 * 轮训算法
 *
 */
public class UcRoundRobinRule extends IRule {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    final AtomicInteger position;

    public UcRoundRobinRule(String serviceId) {
        super(serviceId);
        // The random start in 0..999 keeps separate rule objects from all beginning at the same
        // index.
        this.position = new AtomicInteger(new Random().nextInt(1000));
    }

    @Override
    public Response<ServiceInstance> getInstanceResponse(final Request request, final List<ServiceInstance> instances) {
        if (instances.isEmpty()) {
            if (logger.isWarnEnabled()) {
                logger.warn("No servers available for service: " + this.serviceId);
            }
            return new EmptyResponse();
        }

        // Masking the sign bit keeps pos non-negative after the counter wraps; e.g.
        // Integer.MIN_VALUE & Integer.MAX_VALUE is 0.
        int pos = this.position.incrementAndGet() & Integer.MAX_VALUE;
        // With 3 instances, pos 1000 selects index 1; if the list size changes between calls, the
        // rotation shifts rather than restarts.
        ServiceInstance instance = instances.get(pos % instances.size());
        return new DefaultResponse(instance);
    }
}
