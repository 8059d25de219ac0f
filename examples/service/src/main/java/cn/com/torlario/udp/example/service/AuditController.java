/*
 * POST /audits/{id} publishes one event with the key "service.audit.created", the id, and the body
 * "audit <id>", then answers "published <id>".
 */
package cn.com.torlario.udp.example.service;

import cn.com.torlario.udp.cloud.message.MqPublisher;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Publishes an audit event ("producer.consumer.action") that {@link AuditEvents} consumes.
 */
@RestController
public class AuditController {

	@PostMapping("/audits/{id}")
	public String audit(@PathVariable String id) {
		// Called statically; no publisher bean is injected into this controller.
		MqPublisher.publish("service.audit.created", id, "audit " + id);
		return "published " + id;
	}
}
