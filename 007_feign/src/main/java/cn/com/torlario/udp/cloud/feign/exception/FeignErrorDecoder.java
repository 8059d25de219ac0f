/*
 * Turns a failed Feign response into an exception. It reads the remote exception class name from a
 * response header and, when ExceptionUtils classes it as business or platform, rebuilds a
 * BizException or PlatformException from the code, error and message headers. The message header
 * is URL-decoded as UTF-8. In every other case, including a failure while rebuilding, it falls
 * back to FeignException.errorStatus. Only the first value of each header is used.
 */
package cn.com.torlario.udp.cloud.feign.exception;

import cn.com.torlario.yusp.commons.exception.BizException;
import cn.com.torlario.yusp.commons.exception.PlatformException;
import cn.com.torlario.yusp.commons.utils.ExceptionUtils;

import feign.FeignException;
import feign.Response;
import feign.codec.ErrorDecoder;

import java.net.URLDecoder;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 当调用远程feign服务失败时抛出自定义异常信息
 */
public class FeignErrorDecoder implements ErrorDecoder {


    private final Logger logger = LoggerFactory.getLogger(FeignErrorDecoder.class);

    @Override
    public Exception decode(String methodKey, Response response) {
        // The value is null when the header is absent.
        String exceptionClass = getExceptionInfo("cn.com.torlario.yusp.commons.exception-class", response);
        if (ExceptionUtils.isBizException(exceptionClass)) {
            try {
                String code = getExceptionInfo("cn.com.torlario.yusp.commons.exception-code", response);
                String message = getExceptionInfo("cn.com.torlario.yusp.commons.exception-message", response);
                String errorCode = getExceptionInfo("cn.com.torlario.yusp.commons.exception-error", response);
                // For example, "Order%20not+found" decodes to "Order not found". A missing message
                // header gives null, which makes decode throw; the catch below handles that and
                // falls back to the generic exception.
                message = URLDecoder.decode(message, "UTF-8");
                return BizException.error(code, errorCode, message);
            } catch (Exception e) {
                // The exception is only logged, and control continues to the errorStatus fallback
                // at the end.
                logger.warn("500 feign decoder exception error.");
            }
        } else if (ExceptionUtils.isPlatformException(exceptionClass)) {
            try {
                String message = getExceptionInfo("cn.com.torlario.yusp.commons.exception-message", response);
                message = URLDecoder.decode(message, "UTF-8");
                return new PlatformException(message);
            } catch (Exception e) {
                logger.warn("500 feign decoder exception error.");
            }
        }
        return FeignException.errorStatus(methodKey, response);
    }

    /**
     * Looks the key up in the response header map.
     */
    static String getExceptionInfo(String key, Response response) {
        return getExceptionInfo(response, (r) -> r.headers().get(key));
    }

    /**
     * Applies the extractor and returns the first element, or null when the collection is null or
     * empty. For example, ["E01", "E02"] yields "E01".
     */
    public static <T> String getExceptionInfo(T t, Function<T, Collection<String>> function) {
        Collection<String> infos = function.apply(t);
        return Objects.isNull(infos) || infos.isEmpty() ? null : infos.iterator().next();
    }

}
