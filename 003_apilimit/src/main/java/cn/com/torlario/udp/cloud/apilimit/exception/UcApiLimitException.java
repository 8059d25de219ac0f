/*
 * Signals a rejected API call by passing an HTTP status, plus an optional reason and cause, to the
 * UcException constructors of the same shape.
 */
package cn.com.torlario.udp.cloud.apilimit.exception;

import cn.com.torlario.udp.cloud.commons.exception.UcException;

import org.springframework.http.HttpStatus;

public class UcApiLimitException extends UcException {
    public UcApiLimitException(HttpStatus status) {
        super(status);
    }

    public UcApiLimitException(HttpStatus status, String reason) {
        super(status, reason);
    }

    public UcApiLimitException(HttpStatus status, String reason, Throwable cause) {
        super(status, reason, cause);
    }
}
