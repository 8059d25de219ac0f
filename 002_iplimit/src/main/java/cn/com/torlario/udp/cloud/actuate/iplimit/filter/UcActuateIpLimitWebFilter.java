/*
 * Lets a servlet request to the actuator through only when the client address, as resolved by
 * UcWebIpUtils, matches an entry of the configured whitelist. Non-HTTP requests and an empty or
 * null whitelist skip the check. A missing address yields 500 and an unlisted one 403, both by
 * forwarding to the server's error path rather than writing the response directly.
 */
package cn.com.torlario.udp.cloud.actuate.iplimit.filter;

import cn.com.torlario.udp.cloud.actuate.iplimit.UcActuateIpLimitProperties;
import cn.com.torlario.udp.cloud.commons.util.UcWebIpUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.http.HttpStatus;

/**
 * @description: 在采用 servlet 实现的应用中，对请求过滤
 *
 **/
public class UcActuateIpLimitWebFilter implements Filter {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Used only to find the error page path in handleError.
     */
    private final ServerProperties serverProperties;
    private final UcActuateIpLimitProperties properties;

    public UcActuateIpLimitWebFilter(ServerProperties serverProperties, UcActuateIpLimitProperties properties) {
        this.serverProperties = serverProperties;
        this.properties = properties;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        if (!(request instanceof HttpServletRequest)) {
            chain.doFilter(request, response);
            return;
        }
        // With no whitelist configured the filter does nothing, so enabling the module alone
        // restricts no client.
        if(properties.getWhiteIps() == null || properties.getWhiteIps().size() == 0){
        	chain.doFilter(request, response);
        	return;
        }

        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        String ip = UcWebIpUtils.getIp(httpServletRequest, properties.isWithProxy());
        if (ip == null) {//可能出现
            logger.error("[udp-cloud]: {} address not found", "");
            handleError(HttpStatus.INTERNAL_SERVER_ERROR, httpServletRequest, response);
            return;
        }

        List<String> whiteIps = properties.getWhiteIps();
        for (String whiteIp : whiteIps) {
            if (ip.equals(whiteIp.trim())) {
                chain.doFilter(request, response);
                // This trace is written after the rest of the chain has finished.
                logger.trace(ip+" be allowed to request actuator");
                return;
            }
        }

        logger.warn("[udp-cloud]: {} be not allowed to request actuator", ip);

        //返回 403 错误
        handleError(HttpStatus.FORBIDDEN, httpServletRequest, response);
    }

    /**
     * 直接发送错误给前端
     *
     * @param httpStatus         http 状态码
     * @param httpServletRequest HttpServletRequest;
     * @param response           ServletResponse;
     */
    private void handleError(HttpStatus httpStatus, HttpServletRequest httpServletRequest, ServletResponse response)
            throws ServletException, IOException {
        // These are the standard servlet error attributes. The page at server.error.path (/error
        // by default in Spring Boot) reads them to render the status, for example 403, along with
        // the request URI.
        httpServletRequest.setAttribute("javax.servlet.error.status_code", httpStatus.value());
        httpServletRequest.setAttribute("javax.servlet.error.request_uri", httpServletRequest.getRequestURI());
        httpServletRequest.setAttribute("javax.servlet.error.message", httpStatus.toString());
        httpServletRequest
                .getRequestDispatcher(serverProperties.getError().getPath())
                .forward(httpServletRequest, response);
    }

}
