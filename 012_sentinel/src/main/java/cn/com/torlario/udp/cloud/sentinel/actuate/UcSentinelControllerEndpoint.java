/*
 * Exposes GET /degrade/resources on the ucsentinel actuator endpoint, listing each Feign client
 * host with the Sentinel resource names of its methods. getFeignTargets reflectively reads the
 * field named target from each JDK-proxied FeignClient bean. getServerName groups those targets by
 * URL host. degradeResources then builds resource names from the method metadata held in
 * SentinelContractHolder.METADATA_MAP.
 */
package cn.com.torlario.udp.cloud.sentinel.actuate;

import com.alibaba.cloud.sentinel.feign.SentinelContractHolder;

import feign.Feign;
import feign.MethodMetadata;
import feign.Target;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.web.annotation.RestControllerEndpoint;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.GetMapping;

@RestControllerEndpoint(id = "ucsentinel")
public class UcSentinelControllerEndpoint {
    @Autowired
    private ApplicationContext applicationContext;

    @GetMapping(value = "/degrade/resources")
    public Map<String, Set<String>> degradeResources() {
        Map<String, Set<String>> rt = new LinkedHashMap<>();
        List<Target.HardCodedTarget<?>> targets = getFeignTargets();
        for (Target.HardCodedTarget<?> target : targets) {
            String name = getServerName(target);
            rt.computeIfAbsent(name, k -> new LinkedHashSet<>());
            Set<String> resources = rt.get(name);
            for (Method method : target.type().getDeclaredMethods()) {
                // The key is the interface's class name followed by Feign's config key for the
                // method. A method with no entry under that key is silently left out, so a host
                // can appear with an empty set.
                MethodMetadata methodMetadata = SentinelContractHolder.METADATA_MAP.get(target.type().getName() + Feign.configKey(target.type(), method));
                if (methodMetadata != null) {
                    String resourceName = methodMetadata.template().method().toUpperCase() + ":" + target.url() + methodMetadata.template().path();
                    resources.add(resourceName);
                }
            }
        }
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
            // Only JDK dynamic proxies carry an InvocationHandler to read, so any other bean is
            // skipped.
            if (!Proxy.isProxyClass(bean.getClass())) {
                continue;
            }
            InvocationHandler ih = Proxy.getInvocationHandler(bean);
            // findField also searches superclasses; a handler with no field named target is
            // ignored rather than failing the request.
            Field targetField = ReflectionUtils.findField(ih.getClass(), "target");
            if (targetField != null) {
                targetField.setAccessible(true);
                Target<?> target = (Target<?>) ReflectionUtils.getField(targetField, ih);
                // Only HardCodedTarget instances are collected, because degradeResources relies on
                // their fixed url and type.
                if (target instanceof Target.HardCodedTarget) {
                    targets.add((Target.HardCodedTarget<?>) target);
                }
            }
        }

        return targets;
    }
}
