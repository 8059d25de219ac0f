/*
 * Exposes a GET /servers operation on the ucloadbalancer actuator endpoint that lists the service
 * names known to load balancing. It reflects into every Feign client proxy bean to pull out its
 * hard-coded target, and turns each target into a host name. It then appends the names of the
 * Ribbon child contexts already created by the client factory. Results go into an
 * insertion-ordered set, so Feign-derived names come first and each duplicate appears once.
 */
package cn.com.torlario.udp.cloud.lb.actuate;

import feign.Target;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.web.annotation.RestControllerEndpoint;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.GetMapping;

@RestControllerEndpoint(id = "ucloadbalancer")
public class UcLoadBalancerControllerEndpoint {

    @Autowired
    private SpringClientFactory springClientFactory;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 服务器列表
     *
     */
    @GetMapping("/servers")
    public Set<String> ribbonServers() {
        Set<String> rt = new LinkedHashSet<>();
        List<Target.HardCodedTarget<?>> targets = getFeignTargets();
        for (Target.HardCodedTarget<?> target : targets) {
            String name = getServerName(target);
            rt.add(name);
        }
        rt.addAll(springClientFactory.getContextNames());
        return rt;
    }

    private String getServerName(Target.HardCodedTarget<?> target) {
        // 使用url的域名
        String name;
        try {
            name = new URI(target.url()).getHost();
        } catch (URISyntaxException e) {
            name = target.name();
        }
        return name;
    }

    @SuppressWarnings("unchecked")
    private List<Target.HardCodedTarget<?>> getFeignTargets() {
        List<Target.HardCodedTarget<?>> targets = new ArrayList<>();
        String[] clientNames = applicationContext.getBeanNamesForAnnotation(FeignClient.class);
        for (String client : clientNames) {
            Object bean = applicationContext.getBean(client);
            // Only JDK dynamic proxies are inspected, and the target is read from a field named
            // target on their invocation handler. Beans without such a field, or whose target is
            // not a HardCodedTarget, are skipped.
            if (Proxy.isProxyClass(bean.getClass())) {
                InvocationHandler ih = Proxy.getInvocationHandler(bean);
                Field targetField = ReflectionUtils.findField(ih.getClass(), "target");
                if (targetField != null) {
                    targetField.setAccessible(true);
                    Target<?> target = (Target<?>) ReflectionUtils.getField(targetField, ih);

                    if (target instanceof Target.HardCodedTarget) {
                        targets.add((Target.HardCodedTarget<?>) target);
                    }
                }
            }
        }

        return targets;
    }

}
