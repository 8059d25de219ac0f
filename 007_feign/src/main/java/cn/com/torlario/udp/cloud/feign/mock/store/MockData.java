/*
 * One mock entry: url and method identify a Feign call and data holds the answer. The mock
 * endpoint receives a JSON array of these, for example url "upstream/echo", method GET and a data
 * object.
 */
package cn.com.torlario.udp.cloud.feign.mock.store;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * @description: Feign接口的mock数据
 */
public class MockData<T> {

	/**
	 * Feign接口的url(完整请求路径)
	 */
	private String url;

	private RequestMethod method;

	private T data;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public RequestMethod getMethod() {
		return method;
	}

	public void setMethod(RequestMethod method) {
		this.method = method;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
