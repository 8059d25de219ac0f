/*
 * Wraps each Feign client bean, after Spring has initialized it, with every configured
 * FeignInterceptor in list order. Each interceptor receives the object returned by the previous
 * one. The list is fixed at construction, and canProxy records whether it has any entries, so
 * beans pass through unchanged when there are no interceptors. Exceptions during wrapping are
 * logged and swallowed, and the bean as wrapped so far is returned.
 */
package cn.com.torlario.udp.cloud.feign.configura;

import cn.com.torlario.udp.cloud.feign.interceptor.FeignInterceptor;
import cn.com.torlario.udp.cloud.feign.util.FeignUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class FeignBeanPostProcessor implements BeanPostProcessor {

    private Logger logger = LoggerFactory.getLogger(FeignBeanPostProcessor.class);
    private List<FeignInterceptor> feignInterceptorList;
    /**
     * Computed once from the constructor list; null and an empty list both make it false, which
     * turns off all proxying.
     */
    private final boolean canProxy;

    public FeignBeanPostProcessor(List<FeignInterceptor> feignInterceptorList) {
        this.feignInterceptorList = feignInterceptorList;
        this.canProxy = feignInterceptorList != null && !feignInterceptorList.isEmpty();
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        try {
            if(canProxy && isFeign(bean)) {
                logger.info("Proxy bean:{} with Feign interceptor", beanName);
                if(feignInterceptorList != null && !feignInterceptorList.isEmpty()) {
                    for(FeignInterceptor feignInterceptor : feignInterceptorList) {
                        // Reassigning bean chains the wrappers, so with interceptors [A, B] the
                        // returned object is B's wrapping of A's wrapping of the original client.
                        bean = feignInterceptor.plugin(bean);
                    }
                }
            }
        } catch (Exception e) {
            // Because the exception is swallowed, context startup continues with whatever bean was
            // last assigned, which may be only partly wrapped.
            logger.error("Parsed proxy object", e);
        }

        return bean;
    }

    private boolean isFeign(Object bean) {
        return FeignUtils.isFeign(bean);
    }
}
