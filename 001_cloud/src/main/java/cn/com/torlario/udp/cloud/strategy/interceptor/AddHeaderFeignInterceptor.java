package cn.com.torlario.udp.cloud.strategy.interceptor;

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
        if (attributes == null) {
            return;
        }
        HttpServletRequest inputRequest = attributes.getRequest();
        String udpVersion = inputRequest.getHeader("X-Udp-Version");
        String udpRegion = inputRequest.getHeader("X-Udp-Region");
        String udpFaultTolerant = inputRequest.getHeader("X-Udp-Fault-Tolerant");
        // A header is forwarded only if the incoming request had it. Absent headers are not sent
        // as empty values.
        if (udpVersion != null) {
            requestTemplate.header("X-Udp-Version", udpVersion);
        }
        if (udpRegion != null) {
            requestTemplate.header("X-Udp-Region", udpRegion);
        }
        if (udpFaultTolerant != null) {
            requestTemplate.header("X-Udp-Fault-Tolerant", udpFaultTolerant);
        }
    }
}
