/*
 * Extends Sentinel's Spring Web MVC base configuration with a URL cleaner and two flags. The
 * constructor swaps in this class's own request attribute name. The setters return `this`, so
 * configuration calls can be chained. `toString` reports both these fields and the inherited
 * handler, parser and attribute name.
 */
package cn.com.torlario.udp.cloud.sentinel.web;

import com.alibaba.csp.sentinel.adapter.spring.webmvc.callback.UrlCleaner;
import com.alibaba.csp.sentinel.adapter.spring.webmvc.config.BaseWebMvcConfig;

/**
 * @description: UcSentinel web配置
 *
 */
public class UcSentinelWebMvcConfig extends BaseWebMvcConfig {
	/**
	 * Default request attribute name for Spring MVC interceptor.
	 */
	public static final String DEFAULT_REQUEST_ATTRIBUTE_NAME = "$$uc_sentinel_spring_web_entry_attr";

	/**
	 * URL cleaner, used to cleaning URLs.
	 */
	private UrlCleaner urlCleaner;

	/**
	 * Starts false, while `webContextUnify` starts true, when neither setter is called.
	 */
	private boolean httpMethodSpecify;

	private boolean webContextUnify = true;

	public UcSentinelWebMvcConfig() {
		// Replaces the inherited default attribute name with this class's constant before any
		// setter can run.
		super.setRequestAttributeName(DEFAULT_REQUEST_ATTRIBUTE_NAME);
	}

	public UrlCleaner getUrlCleaner() {
		return urlCleaner;
	}

	public UcSentinelWebMvcConfig setUrlCleaner(UrlCleaner urlCleaner) {
		this.urlCleaner = urlCleaner;
		return this;
	}

	public boolean isHttpMethodSpecify() {
		return httpMethodSpecify;
	}

	public UcSentinelWebMvcConfig setHttpMethodSpecify(boolean httpMethodSpecify) {
		this.httpMethodSpecify = httpMethodSpecify;
		return this;
	}

	public boolean isWebContextUnify() {
		return webContextUnify;
	}

	public UcSentinelWebMvcConfig setWebContextUnify(boolean webContextUnify) {
		this.webContextUnify = webContextUnify;
		return this;
	}

	@Override
	public String toString() {
		// Reads the protected fields `requestAttributeName`, `blockExceptionHandler` and
		// `originParser` directly from the base class.
		return "UcSentinelWebMvcConfig{" + "urlCleaner=" + urlCleaner + ", httpMethodSpecify=" + httpMethodSpecify
				+ ", webContextUnify=" + webContextUnify + ", requestAttributeName='" + requestAttributeName + '\''
				+ ", blockExceptionHandler=" + blockExceptionHandler + ", originParser=" + originParser + '}';
	}
}
