package cn.com.torlario.udp.example.service;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * A Feign client of the service's /users; udp-cloud-feign adds Accept-Language and appName to its
 * requests and can mock it.
 */
@FeignClient(name = "service", fallback = UserClientFallback.class)
public interface UserClient {

	@GetMapping("/users/{id}")
	String user(@PathVariable("id") String id);
}
