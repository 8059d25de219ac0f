package cn.com.torlario.udp.cloud.strategy.interceptor;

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
        if (attributes == null) {
            return execution.execute(request, body);
        }
        HttpServletRequest inputRequest = attributes.getRequest();
        String udpVersion = inputRequest.getHeader("X-Udp-Version");
        String udpRegion = inputRequest.getHeader("X-Udp-Region");
        String udpFaultTolerant = inputRequest.getHeader("X-Udp-Fault-Tolerant");
        // add appends, so a value already on the outgoing request stays and this one is sent
        // beside it.
        if (udpVersion != null) {
            request.getHeaders().add("X-Udp-Version", udpVersion);
        }
        if (udpRegion != null) {
            request.getHeaders().add("X-Udp-Region", udpRegion);
        }
        if (udpFaultTolerant != null) {
            request.getHeaders().add("X-Udp-Fault-Tolerant", udpFaultTolerant);
        }
        // The headers must be added before execute, since that is when the request is sent.
        return execution.execute(request, body);
    }
}
