package cn.com.torlario.udp.example.service;

import cn.com.torlario.udp.cloud.message.consumer.annotation.MessageEventComponent;
import cn.com.torlario.udp.cloud.message.consumer.annotation.MessageEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumes the audit events any producer sends to the "audit" consumer.
 */
@MessageEventComponent
public class AuditEvents {

	private static final Logger log = LoggerFactory.getLogger(AuditEvents.class);

	@MessageEventHandler("*.audit.created")
	public void created(String body) {
		log.info("audit event received: {}", body);
	}
}
