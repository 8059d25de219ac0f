/*
 * Names each Sentinel web resource after the handler mapping's best-matching pattern, not the raw
 * URI, so /some/1 and /some/2 count against one resource, /some/{id}. An optional UrlCleaner
 * rewrites that name, and the HTTP method can be put in front of it. The context name is either
 * the shared one from the superclass or the resource name itself.
 */
package cn.com.torlario.udp.cloud.sentinel.web;

import com.alibaba.csp.sentinel.adapter.spring.webmvc.AbstractSentinelInterceptor;
import com.alibaba.csp.sentinel.adapter.spring.webmvc.callback.UrlCleaner;
import com.alibaba.csp.sentinel.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.HandlerMapping;

/**
 * @description: Sentinel Spring MVC 拦截器，资源名取匹配的路径模式
 *
 */
public class UcSentinelWebInterceptor extends AbstractSentinelInterceptor {

	private final UcSentinelWebMvcConfig config;

	public UcSentinelWebInterceptor(UcSentinelWebMvcConfig config) {
		super(config);
		this.config = config;
	}

	@Override
	protected String getResourceName(HttpServletRequest request) {
		// Spring MVC sets this attribute during handler lookup; when it is missing or not a
		// String, no resource name is given and null is returned.
		Object pattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
		if (!(pattern instanceof String)) {
			return null;
		}
		String resourceName = (String) pattern;
		UrlCleaner urlCleaner = config.getUrlCleaner();
		if (urlCleaner != null) {
			resourceName = urlCleaner.clean(resourceName);
		}
		// The prefix is added only to a non-empty name: GET /some/1 on the pattern /some/{id}
		// becomes "GET:/some/{id}".
		if (StringUtil.isNotEmpty(resourceName) && config.isHttpMethodSpecify()) {
			resourceName = request.getMethod().toUpperCase() + ":" + resourceName;
		}
		return resourceName;
	}

	@Override
	protected String getContextName(HttpServletRequest request) {
		// When not unified, each resource enters a context named after itself, which chain rules
		// with a refResource depend on (see UcSentinelWebTest).
		return config.isWebContextUnify() ? super.getContextName(request) : getResourceName(request);
	}
}
