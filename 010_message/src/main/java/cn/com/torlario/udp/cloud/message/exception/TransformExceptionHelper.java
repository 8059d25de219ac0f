/*
 * Resolves a localized message for a message code through MessageUtils. It then hands the code and
 * resolved text, plus a cause when given, to a constructor reference that builds the exception.
 * Lookups use the locale held by Spring's LocaleContextHolder.
 */
package cn.com.torlario.udp.cloud.message.exception;

import cn.com.torlario.udp.cloud.message.TriFunction;
import cn.com.torlario.udp.cloud.message.i18n.MessageUtils;

import java.util.function.BiFunction;

public class TransformExceptionHelper {
    private TransformExceptionHelper() {
    }

    public static <T extends PlatformException> T createException(
            String messageCode, String defaultMessage,
            BiFunction<String, String, T> function, Object... args) {
        // Falls back to defaultMessage when the code has no entry in the loaded message bundles.
        String message = MessageUtils
                .getDefaultMessage(messageCode, defaultMessage, args);
        return function.apply(messageCode, message);
    }

    /**
     * Example: createException("X", MessageConsumerException::new, a) looks up X with argument a
     * and returns new MessageConsumerException("X", resolvedText).
     */
    public static <T extends PlatformException> T createException(
            String messageCode, BiFunction<String, String, T> function,
            Object... args) {
        String message = MessageUtils.getMessage(messageCode, args);
        return function.apply(messageCode, message);
    }

    public static <T extends PlatformException> T createException(Throwable e,
                                                                  String messageCode,
                                                                  TriFunction<String, String, Throwable, T> function,
                                                                  Object... args) {
        String message = MessageUtils.getMessage(messageCode, args);
        return function.apply(messageCode, message, e);
    }

    /**
     * Both PlatformException overloads only delegate, passing PlatformException's own constructors
     * as the factory.
     */
    public static PlatformException createException(Throwable e,
                                             String messageCode,
                                             Object... args) {
        return createException(e, messageCode, PlatformException::new, args);
    }


    public static PlatformException createException(String messageCode,
                                       Object... args) {
        return createException(messageCode, PlatformException::new, args);
    }

}
