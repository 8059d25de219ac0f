/*
 * Holds the request data of one Feign method: base path, method path and HTTP method. url() joins
 * the first two into the key that mock data is stored under.
 */
package cn.com.torlario.udp.cloud.feign.mock.store;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * @description: Feign接口方法的请求信息(路径前缀、方法路径、http方法)
 */
public class FeignInfo {

	/**
	 * @FeignClient 的name加path
	 */
	private String basePath;

	/**
	 * 方法映射注解上的path
	 */
	private String path;

	private RequestMethod method;

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public RequestMethod getMethod() {
		return method;
	}

	public void setMethod(RequestMethod method) {
		this.method = method;
	}

	/**
	 * 完整请求路径, mock数据按此存储
	 */
	public String url() {
		// Plain concatenation with no separator added, so basePath "upstream" and path "/echo"
		// give "upstream/echo". An unset part shows up as "null" in the result.
		return basePath + path;
	}
}
