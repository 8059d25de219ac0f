/*
 * Rejects each MVC request whose method and path are not on the configured allow list by throwing
 * a forbidden exception from preHandle. A request passes when UcApiLimitProperties reports
 * limiting as off, or when its normalized URI matches an Ant-style ignore path. It also passes
 * when the key built from its upper-cased method and its handler pattern is in the apis
 * collection.
 */
package cn.com.torlario.udp.cloud.apilimit.interceptor;

import cn.com.torlario.udp.cloud.apilimit.UcApiLimitProperties;
import cn.com.torlario.udp.cloud.apilimit.exception.UcApiLimitException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.UrlPathHelper;

public class UcApiLimitHandlerInterceptor implements HandlerInterceptor {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final UcApiLimitProperties properties;

    public UcApiLimitHandlerInterceptor(UcApiLimitProperties properties) {
        this.properties = properties;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (!properties.isEnabled()) {
            return true;
        }
        String requestURI = request.getRequestURI();
        if (properties.getIgnorePaths() != null) {
            PathMatcher pathMatcher = new AntPathMatcher();
            String normalizedURI = StringUtils.cleanPath(new UrlPathHelper().getRequestUri(request));
            for (String ignorePath : properties.getIgnorePaths()) {
                if (pathMatcher.match(ignorePath, normalizedURI)) {
                    logger.trace("[udp-cloud]: ignored path: {}", requestURI);
                    return true;
                }
            }
        }

        // prefer the matched handler pattern over the raw request URI
        Object bestMatchingObject = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        // With a handler pattern, GET /users/42 mapped to /users/{id} gives the key
        // GET:/users/{id}, so apis entries must be written in that form; without one, the raw URI
        // is used.
        if (bestMatchingObject != null) {
            requestURI = bestMatchingObject.toString();
        }
        String method = request.getMethod().toUpperCase();
        String urlKey = method + ":" + requestURI;
        if (properties.getApis() != null && properties.getApis().contains(urlKey)) {
            logger.trace("[udp-cloud]: pass api: {}", requestURI);
            return true;
        }
        logger.info("[udp-cloud]: limit api: {}", requestURI);
        // The thrown exception carries 403 FORBIDDEN with the reason API limit.
        throw new UcApiLimitException(HttpStatus.FORBIDDEN, "API limit");
    }

}
