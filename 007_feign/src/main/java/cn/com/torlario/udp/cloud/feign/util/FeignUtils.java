/*
 * Reads Feign client metadata by reflection on the interfaces the proxy class implements directly
 * and on the invoked method. feignInfo joins the @FeignClient value and path into a base path. It
 * then takes the path and HTTP method from the first mapping annotation found, checked in the
 * order GET, DELETE, POST, PUT, then RequestMapping. isFeign tells a client proxy apart from its
 * declared fallback implementation.
 */
package cn.com.torlario.udp.cloud.feign.util;

import cn.com.torlario.udp.cloud.feign.exception.FeignInvokeException;
import cn.com.torlario.udp.cloud.feign.mock.store.FeignInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public class FeignUtils {

	private FeignUtils() {
	}

	private static final Logger logger = LoggerFactory
			.getLogger(FeignUtils.class);

	/**
	 * @description: 获取Feign接口的路径前缀
	 * @params [target]
	 */
	private static String getPath(final Object target) {
		FeignClient feignClient = FeignUtils.getFeignAnna(target);

		// getValue reads the value attribute, and no separator is added, so value order-service
		// with path /api gives order-service/api.
		String name = String.valueOf(AnnotationUtils.getValue(feignClient));
		String path = feignClient.path();

		return name + path;
	}

	/**
	 * @description: 获取 request url, http方法, path
	 * @params [target(Feign接口代理对象), method(Feign具体方法)]
	 */
	public static FeignInfo feignInfo(final Object target, final Method method) {
		FeignInfo feignInfo = new FeignInfo();

		feignInfo.setBasePath(getPath(target));

		// 解析方法上的映射注解信息
		Annotation mapping = AnnotationUtils.findAnnotation(method, GetMapping.class);
		// The HTTP method is set with each lookup, so after the chain it matches the annotation
		// that was found; with only RequestMapping it is still PUT here and is replaced below.
		feignInfo.setMethod(RequestMethod.GET);

		if (mapping == null) {
			mapping = AnnotationUtils.findAnnotation(method, DeleteMapping.class);
			feignInfo.setMethod(RequestMethod.DELETE);
		}

		if (mapping == null) {
			mapping = AnnotationUtils.findAnnotation(method, PostMapping.class);
			feignInfo.setMethod(RequestMethod.POST);
		}

		if (mapping == null) {
			mapping = AnnotationUtils.findAnnotation(method, PutMapping.class);
			feignInfo.setMethod(RequestMethod.PUT);
		}

		if (mapping == null) {
			mapping = AnnotationUtils.findAnnotation(method, RequestMapping.class);
		}

		// 解析mapping注解上的path属性值
		Objects.requireNonNull(mapping);
		// An absent or empty value leaves the path empty, a single entry is used as is, and more
		// than one entry is rejected.
		String[] paths = (String[]) AnnotationUtils.getValue(mapping);
		String path = "";
		if (paths != null && paths.length == 1) {
			path = paths[0];
		} else if (paths != null && paths.length > 1) {
			throw new FeignInvokeException(String.format("FeignClient method: %s exist multi paths: %s", method.getName(), Arrays.toString(paths)));
		}
		feignInfo.setPath(path);

		// 解析RequestMapping中的http方法值，配置多个时抛出异常
		if (mapping instanceof RequestMapping) {
			// An empty method list leaves the HTTP method null; several methods are rejected.
			RequestMethod[] methods = ((RequestMapping) mapping).method();
			RequestMethod requestMethod = null;
			if (methods.length == 1) {
				requestMethod = methods[0];
			} else if (methods.length > 1) {
				throw new FeignInvokeException(String.format("FeignClient method: %s exist multi methods: %s.", method.getName(), Arrays.toString(methods)));
			}
			feignInfo.setMethod(requestMethod);
		}

		return feignInfo;
	}

	/**
	 * 是否为feign对外服务代理类
	 * fallback实现类也实现了feign接口，但是这里不拦截处理
	 */
	public static boolean isFeign(Object proxy) {
		// Only interfaces that the proxy class implements directly are checked, and the first one
		// that carries @FeignClient decides the result.
		final Class<?>[] proxyInterfaces = getInterfaces(proxy);
		if (logger.isDebugEnabled()) {
			logger.debug("代理对象的接口列表:{}", Arrays.toString(proxyInterfaces));
		}
		if (proxyInterfaces.length > 0) {
			for (Class<?> proxyInterface : proxyInterfaces) {
				if (proxyInterface.isAnnotationPresent(FeignClient.class)) {
					FeignClient feignClient = proxyInterface.getAnnotation(FeignClient.class);
					Class<?> fallback = feignClient.fallback();
					// void.class is the annotation's default for no fallback; otherwise an object
					// whose class is the fallback class or a subclass of it is treated as the
					// fallback and excluded.
					if (fallback != void.class && fallback.isAssignableFrom(proxy.getClass())) {
						logger.debug("Fallback impl not proxy interceptor");
						return false;
					}
					return true;
				}
			}

		}
		return false;
	}

	public static FeignClient getFeignAnna(Object proxy) {
		final Class<?>[] proxyInterfaces = getInterfaces(proxy);
		if (logger.isDebugEnabled()) {
			logger.debug("代理对象的接口列表:{}", Arrays.toString(proxyInterfaces));
		}
		if (proxyInterfaces.length > 0) {
			for (Class<?> proxyInterface : proxyInterfaces) {
				// Unlike isFeign, findAnnotation also searches super-interfaces and
				// meta-annotations, and the first direct interface that yields a match wins.
				FeignClient feignClientAnna = AnnotationUtils.findAnnotation(proxyInterface, FeignClient.class);
				if (feignClientAnna != null) {
					return feignClientAnna;
				}
			}
		}
		throw new FeignInvokeException("Missing @FeignClient!");
	}

	private static Class<?>[] getInterfaces(Object proxy) {
		// 代理对象类直接实现的接口
		Class<?> proxyClass = proxy.getClass();
		return proxyClass.getInterfaces();
	}
}
