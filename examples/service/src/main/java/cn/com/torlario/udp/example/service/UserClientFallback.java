package cn.com.torlario.udp.example.service;

import org.springframework.stereotype.Component;

/**
 * What {@link UserClient} answers when Sentinel blocks or degrades its call, or the call fails.
 */
@Component
public class UserClientFallback implements UserClient {

	@Override
	public String user(String id) {
		return "user " + id + " unavailable";
	}
}
