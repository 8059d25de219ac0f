/*
 * Picks one service instance per load-balanced call, honouring an optional preference header
 * before falling back to a uniformly random choice. An empty candidate list gives an EmptyResponse
 * and a warning. When the context carries client request data and the header is present, instances
 * are matched first by exact host:port, then by host alone. If there is no header, no match, or
 * another kind of context, a random index is used.
 */
package cn.com.torlario.udp.cloud.lb.rule;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultResponse;
import org.springframework.cloud.client.loadbalancer.EmptyResponse;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.RequestDataContext;
import org.springframework.cloud.client.loadbalancer.Response;

/**
 * dev 走指定实例，其它走随机
 */
public class UcDevRule extends IRule {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The header value is compared either to "host:port" (e.g. "a:8080") or to a bare host ("a").
     */
    public static final String TARGET_HEADER_KEY = "instance-prefer";

    public UcDevRule(final String serviceId) {
        super(serviceId);
    }

    @Override
    public Response<ServiceInstance> getInstanceResponse(final Request request, final List<ServiceInstance> instances) {
        if (instances.isEmpty()) {
            if (logger.isWarnEnabled()) {
                logger.warn("No servers available for service: " + this.serviceId);
            }
            return new EmptyResponse();
        }
        // Only a RequestDataContext exposes the outgoing client headers; any other context goes
        // straight to the random pick.
        if (request.getContext() instanceof RequestDataContext) {
            final RequestDataContext context = (RequestDataContext) request.getContext();
            final String prefer = context.getClientRequest().getHeaders().getFirst(TARGET_HEADER_KEY);
            if (prefer != null) {
                // 优先以想要调用的实例
                for (ServiceInstance instance : instances) {
                    // The first match in list order wins; the port is appended as a decimal int,
                    // so "a:08080" would never match.
                    if (prefer.equals(instance.getHost() + ":" + instance.getPort())) {
                        logger.trace("dev instance: {}:{}", instance.getHost(), instance.getPort());
                        return new DefaultResponse(instance);
                    }
                }
                // 其次只按主机匹配
                for (ServiceInstance instance : instances) {
                    // Reached only when no host:port matched, so a host listed with several ports
                    // resolves to whichever appears first.
                    if (prefer.equals(instance.getHost())) {
                        logger.trace("dev instance: {}:{}", instance.getHost(), instance.getPort());
                        return new DefaultResponse(instance);
                    }
                }
            }
        }

        // The bound is the list size, known here to be at least one.
        int index = ThreadLocalRandom.current().nextInt(instances.size());
        ServiceInstance instance = instances.get(index);
        logger.trace("random instance: {}:{}", instance.getHost(), instance.getPort());
        return new DefaultResponse(instance);
    }

}
