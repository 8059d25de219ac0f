/*
 * Contract for interceptors that wrap Feign client objects: intercept handles a call on the
 * target, and plugin produces the wrapped object by passing this interceptor to Plugin.wrap.
 */
package cn.com.torlario.udp.cloud.feign.interceptor;

import cn.com.torlario.udp.cloud.feign.exception.FeignInvokeException;

import java.lang.reflect.Method;

public interface FeignInterceptor {

    Object intercept(Object target, Method method, Object[] args) throws FeignInvokeException;

    default Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }
}
