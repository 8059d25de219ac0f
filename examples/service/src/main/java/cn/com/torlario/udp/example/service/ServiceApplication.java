/*
 * Boots the service with Feign clients enabled; with no packages given, @EnableFeignClients scans
 * this class's package, where UserClient sits. The class also serves GET /users/{id} itself,
 * answering "user <id>", the endpoint that UserClient calls.
 */
package cn.com.torlario.udp.example.service;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * A user's service on the udp-cloud starters.
 */
@SpringBootApplication
@EnableFeignClients
@RestController
public class ServiceApplication {

	public static void main(String[] args) {
		SpringApplication.run(ServiceApplication.class, args);
	}

	@GetMapping("/users/{id}")
	public String user(@PathVariable String id) {
		return "user " + id;
	}
}
