/*
 * Before each Feign request, this fills a missing or empty appName header with this application's
 * spring.application.name. When the property feign-client.<client name> is set, it also sends the
 * request to that base URL instead of the resolved service.
 */
package cn.com.torlario.udp.cloud.feign.ip;

import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.Target;

import java.util.Collection;

import org.springframework.core.env.Environment;

/**
 * 解析配置中的ip参数设置，自定义服务接口调用地址
 * <p>
 * feign-client:
 * <p>
 * serviceName: http://ip:port
 */
public class IpFeignInterceptor implements RequestInterceptor {
	private Environment env;

	public IpFeignInterceptor(Environment env) {
		this.env = env;
	}

	@Override
	public void apply(RequestTemplate template) {
		Target<?> target = template.feignTarget();
		//请求头缺少appName时补齐为当前应用名
		Collection<String> appName = template.headers().get("appName");
		if (appName == null || appName.isEmpty()) {
			template.header("appName", env.getProperty("spring.application.name"));
		}
		// target.name() is the client name, so a client named order-service reads
		// feign-client.order-service; without that property the target stays unchanged.
		String url = env.getProperty("feign-client." + target.name());
		if (null != url) {
			template.target(url);
		}
	}
}
