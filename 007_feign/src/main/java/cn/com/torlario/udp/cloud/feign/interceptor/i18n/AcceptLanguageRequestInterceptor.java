/*
 * Adds an Accept-Language header to each outgoing Feign request from the locale bound to the
 * current thread, unless the request already carries one.
 */
package cn.com.torlario.udp.cloud.feign.interceptor.i18n;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 客户端请求需要满足国际化，将请求头中补齐 Header#Accept-Language
 * <p>
 * 如果已经存在，则不创建
 *
 */
public class AcceptLanguageRequestInterceptor implements RequestInterceptor {

	/**
	 * Accept-Language 请求头名称
	 */
	public static final String HEAD_ACCEPT_LANGUAGE = "Accept-Language";

	@Override
	public void apply(RequestTemplate template) {
		if (!template.headers().containsKey(HEAD_ACCEPT_LANGUAGE)) {
			// toLanguageTag gives the hyphenated form, so a Chinese/China locale is sent as zh-CN.
			template.header(HEAD_ACCEPT_LANGUAGE, LocaleContextHolder.getLocale().toLanguageTag());
		}
	}
}
