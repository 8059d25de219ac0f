/*
 * Adds to each outgoing RestTemplate request the same three headers the Feign interceptor copies.
 * It takes them from the servlet request bound to the current thread and then continues the
 * execution chain. Absent headers are skipped one by one.
 */
package cn.com.torlario.udp.cloud.strategy.interceptor;

import cn.com.torlario.udp.cloud.commons.util.UcUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 版本号拦截器
 *
 */
public class AddHeaderRestTemplateInterceptor implements ClientHttpRequestInterceptor {
    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // Headers are forwarded only when an incoming request is bound to the current thread.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // Without a bound request the call still proceeds unchanged; skipping execute here would
        // mean the request is never sent.
        if (attributes == null) {
            return execution.execute(request, body);
        }
        HttpServletRequest inputRequest = attributes.getRequest();
        String udpVersion = inputRequest.getHeader(UcUtils.UDP_VERSION_HEADER);
        String udpRegion = inputRequest.getHeader(UcUtils.UDP_REGION_HEADER);
        String udpFaultTolerant = inputRequest.getHeader(UcUtils.UDP_FAULT_TOLERANT_HEADER);
        // add appends rather than replaces, so a header already set on the outgoing request ends
        // up with two values.
        if (udpVersion != null) {
            request.getHeaders().add(UcUtils.UDP_VERSION_HEADER, udpVersion);
        }
        if (udpRegion != null) {
            request.getHeaders().add(UcUtils.UDP_REGION_HEADER, udpRegion);
        }
        if (udpFaultTolerant != null) {
            request.getHeaders().add(UcUtils.UDP_FAULT_TOLERANT_HEADER, udpFaultTolerant);
        }
        // Each path makes exactly one execute call, which hands control to the next interceptor or
        // to the actual HTTP exchange.
        return execution.execute(request, body);
    }
}
