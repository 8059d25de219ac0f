/*
 * Exposes an actuator endpoint whose /servers path lists the service names this application calls.
 * The list merges host names read from Feign client proxies with the names of load-balancer
 * contexts the client factory has already created. Feign targets are found by reflection: each JDK
 * proxy's invocation handler must hold a field named target of the hard-coded kind.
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
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.GetMapping;

@RestControllerEndpoint(id = "ucloadbalancer")
public class UcLoadBalancerControllerEndpoint {

    @Autowired
    private LoadBalancerClientFactory clientFactory;

    @Autowired
    private ApplicationContext applicationContext;

    @GetMapping("/servers")
    public Set<String> servers() {
        // LinkedHashSet keeps first-seen order and drops names reported by both sources.
        Set<String> rt = new LinkedHashSet<>();
        List<Target.HardCodedTarget<?>> targets = getFeignTargets();
        for (Target.HardCodedTarget<?> target : targets) {
            String name = this.getServerName(target);
            rt.add(name);
        }
        // Contexts are created lazily, so only services already called appear here, and they
        // vanish after the refresh handler destroys them.
        rt.addAll(clientFactory.getContextNames());
        return rt;
    }

    private String getServerName(Target.HardCodedTarget<?> target) {
        String name;
        try {
            name = new URI(target.url()).getHost();
        } catch (URISyntaxException e) {
            name = target.name();
        }
        return name;
    }

    private List<Target.HardCodedTarget<?>> getFeignTargets() {
        List<Target.HardCodedTarget<?>> targets = new ArrayList<>();
        String[] clientNames = applicationContext.getBeanNamesForAnnotation(FeignClient.class);
        for (String client : clientNames) {
            Object bean = applicationContext.getBean(client);
            // Only JDK proxies are inspected; other bean classes are skipped.
            if (Proxy.isProxyClass(bean.getClass())) {
                InvocationHandler ih = Proxy.getInvocationHandler(bean);
                // Handlers without a field named target are skipped rather than failing.
                Field targetField = ReflectionUtils.findField(ih.getClass(), "target");
                if (targetField != null) {
                    targetField.setAccessible(true);
                    Target<?> target = (Target) ReflectionUtils.getField(targetField, ih);
                    // Other Target kinds are ignored, since only hard-coded targets supply the
                    // fixed URL and name used above.
                    if (target instanceof Target.HardCodedTarget) {
                        targets.add((Target.HardCodedTarget)target);
                    }
                }
            }
        }

        return targets;
    }

}
