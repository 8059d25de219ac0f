/*
 * Wraps Spring's ResponseStatusException, so a thrown UcException carries an HTTP status and an
 * optional reason and cause through to the web layer.
 */
package cn.com.torlario.udp.cloud.commons.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Description: 异常
 *
 */
public class UcException extends ResponseStatusException {

	/**
	 * With only a status, the reason comes from Spring's default handling of
	 * ResponseStatusException.
	 */
	public UcException(HttpStatus status) {
		super(status);
	}

	public UcException(HttpStatus status, String reason) {
		super(status, reason);
	}

	public UcException(HttpStatus status, String reason, Throwable cause) {
		super(status, reason, cause);
	}
}
