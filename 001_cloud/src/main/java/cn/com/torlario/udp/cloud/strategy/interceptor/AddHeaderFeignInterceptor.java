/*
 * Copies up to three headers from the inbound servlet request onto each outgoing Feign request.
 * Each header is copied on its own, so the template gets only those the inbound request actually
 * has.
 */
package cn.com.torlario.udp.cloud.strategy.interceptor;

import cn.com.torlario.udp.cloud.commons.util.UcUtils;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * FeignClient 拦截器
 *
 */
public class AddHeaderFeignInterceptor implements RequestInterceptor {
    @Override
    public void apply(RequestTemplate requestTemplate) {
        // Headers are forwarded only from a thread bound to an incoming servlet request.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // With no bound request, e.g. on a scheduler or another async thread, the template is left
        // untouched.
        if (attributes == null) {
            return;
        }
        HttpServletRequest inputRequest = attributes.getRequest();
        // getHeader returns only the first inbound value of each name, or null when that header is
        // absent.
        String udpVersion = inputRequest.getHeader(UcUtils.UDP_VERSION_HEADER);
        String udpRegion = inputRequest.getHeader(UcUtils.UDP_REGION_HEADER);
        String udpFaultTolerant = inputRequest.getHeader(UcUtils.UDP_FAULT_TOLERANT_HEADER);
        // Null checks keep absent headers off the outgoing request instead of sending them empty.
        if (udpVersion != null) {
            requestTemplate.header(UcUtils.UDP_VERSION_HEADER, udpVersion);
        }
        if (udpRegion != null) {
            requestTemplate.header(UcUtils.UDP_REGION_HEADER, udpRegion);
        }
        if (udpFaultTolerant != null) {
            requestTemplate.header(UcUtils.UDP_FAULT_TOLERANT_HEADER, udpFaultTolerant);
        }
    }
}
