package cn.com.torlario.udp.cloud.feign.interceptor;

import java.lang.reflect.Proxy;

/**
 * Wraps a Feign client in a JDK proxy with the target's interfaces, so the wrapped bean still shows
 * its @FeignClient interface; each call goes to the interceptor.
 */
public class Plugin {

    private Plugin() {
    }

    public static Object wrap(Object target, FeignInterceptor interceptor) {
        return Proxy.newProxyInstance(target.getClass().getClassLoader(), target.getClass().getInterfaces(),
                (proxy, method, args) -> interceptor.intercept(target, method, args));
    }
}
