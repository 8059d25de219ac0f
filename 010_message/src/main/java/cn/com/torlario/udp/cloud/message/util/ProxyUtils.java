/*
 * Wraps objects in Spring AOP interface-based proxies carrying one Advice, and unwraps such
 * proxies back to their target. proxyMessageChannel limits the proxy to the channel interfaces the
 * target implements. getTarget lets callers such as the channel-binding check reach the real
 * channel behind a proxy.
 */
package cn.com.torlario.udp.cloud.message.util;

import java.util.ArrayList;
import java.util.List;

import org.aopalliance.aop.Advice;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.integration.support.context.NamedComponent;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.util.ClassUtils;

/**
 * AOP代理.
 */
public final class ProxyUtils {
    private ProxyUtils() {
    }

    /**
     * 通过Advice增强代理Target对象.
     *
     * @param target 目标对象.
     * @param advice 通知对象.
     * @return 代理对象.
     */
    public static Object proxy(Object target, Advice advice) {
        // Exposes every interface the target implements, so the proxy can be cast to any of them
        // but not to the target's class.
        return proxy(target, advice, ClassUtils.getAllInterfaces(target));
    }

    public static Object proxyMessageChannel(Object target, Advice advice) {
        List<Class<?>> interfaces = new ArrayList<>();
        // Each check adds an interface only when the target implements it, so the proxy exposes at
        // most sending, subscribing and naming.
        if (target instanceof MessageChannel) {
            interfaces.add(MessageChannel.class);
        }
        if (target instanceof SubscribableChannel) {
            interfaces.add(SubscribableChannel.class);
        }
        if (target instanceof NamedComponent) {
            interfaces.add(NamedComponent.class);
        }
        return proxy(target, advice, interfaces.toArray(new Class[0]));
    }

    /**
     * 通过Advice增强代理Target对象.
     *
     * @param target     目标对象.
     * @param advice     通知对象.
     * @param interfaces 声明接口.
     * @return 代理对象.
     */
    public static Object proxy(Object target, Advice advice, Class<?>[] interfaces) {
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setTarget(target);
        proxyFactory.setInterfaces();
        proxyFactory.addAdvice(advice);
        // This call replaces the interface list, so the proxy implements exactly the given
        // interfaces.
        proxyFactory.setInterfaces(interfaces);
        return proxyFactory.getProxy();
    }

    /**
     * 获取代理目标类型.
     *
     * @param candidate 代理对象.
     * @return 目标类型.
     */
    public static Class<?> getTargetClass(Object candidate) {
        return AopUtils.getTargetClass(candidate);
    }

    /**
     * 获取代理单例目标类.
     *
     * @param proxy       代理类对象.
     * @param targetClass 目标类型.
     * @param <T>         类型
     * @return 目标类对象.
     */
    public static <T> T getTarget(Object proxy, Class<T> targetClass) {
        //获取代理执行的最终目标对象
        if (targetClass.isAssignableFrom(getTargetClass(proxy))) {
            // Returns the target only for a proxy backed by a singleton target source. For an
            // unproxied object, getTargetClass returns its own class, the check passes, and null
            // comes back.
            return (T) AopProxyUtils.getSingletonTarget(proxy);
        }
        return null;
    }

}
