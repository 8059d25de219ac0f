package cn.com.torlario.yusp.commons.exception.web.handler;

/**
 * Stand-in for the maker's yusp commons library (not to be had): the type of the yusp web error
 * handler, which puts the exception-class/-code/-message/-error headers on error responses. This
 * project only tests for its presence on the classpath (FeignExceptionAutoConfiguration).
 */
public interface IExceptionAfterHandler {
}
