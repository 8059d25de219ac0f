/*
 * Gateway-specific exception that carries an HTTP status, an optional reason and an optional
 * cause, all passed unchanged to UcException; the filters below throw it to reject requests.
 */
package cn.com.torlario.udp.cloud.gateway.exception;

import cn.com.torlario.udp.cloud.commons.exception.UcException;

import org.springframework.http.HttpStatus;

public class UcgException extends UcException {
    public UcgException(HttpStatus status) {
        super(status);
    }

    public UcgException(HttpStatus status, String reason) {
        super(status, reason);
    }

    public UcgException(HttpStatus status, String reason, Throwable cause) {
        super(status, reason, cause);
    }
}
