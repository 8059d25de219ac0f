/*
 * Unchecked exception that FeignInterceptor.intercept declares for failed Feign calls. Because it
 * is a RuntimeException, it can pass out of proxied calls without being declared by callers.
 */
package cn.com.torlario.udp.cloud.feign.exception;

import org.springframework.web.bind.annotation.RequestMethod;

public class FeignInvokeException extends RuntimeException {


    private static final long serialVersionUID = 1L;

    public FeignInvokeException(String message) {
        super(message);
    }

    public FeignInvokeException(String message, Throwable cause) {
        super(message, cause);
    }

    public FeignInvokeException(String format, String url, RequestMethod method) {
    }
}
