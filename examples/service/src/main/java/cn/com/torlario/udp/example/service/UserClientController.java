/*
 * GET /remote/users/{id} passes the id to the injected UserClient and returns its answer
 * unchanged, which is the fallback's "unavailable" text when the call fails.
 */
package cn.com.torlario.udp.example.service;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Calls the users service through {@link UserClient}.
 */
@RestController
public class UserClientController {

	private final UserClient userClient;

	public UserClientController(UserClient userClient) {
		this.userClient = userClient;
	}

	@GetMapping("/remote/users/{id}")
	public String remoteUser(@PathVariable String id) {
		return userClient.user(id);
	}
}
