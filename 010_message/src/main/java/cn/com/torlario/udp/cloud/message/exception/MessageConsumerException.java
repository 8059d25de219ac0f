package cn.com.torlario.udp.cloud.message.exception;

/**
 * MessageConsumerException
 */
public class MessageConsumerException extends PlatformException {

    private static final long serialVersionUID = 7660877343556792763L;

    public MessageConsumerException(String message) {
        super(message);
    }

    public MessageConsumerException(String code, String message) {
        super(code, message);
    }

    public MessageConsumerException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }

    /**
     * Create exception.
     *
     * @param messageCode the message code
     * @param args        the args
     * @return the exception
     */
    public static MessageConsumerException create(String messageCode, Object... args) {
        // Resolves messageCode with args in the current locale and builds the exception from the
        // code and that text.
        return TransformExceptionHelper.createException(messageCode, MessageConsumerException::new, args);
    }

    /**
     * Create exception.
     *
     * @param e           the cause
     * @param messageCode the message code
     * @param args        the args
     * @return the exception
     */
    public static MessageConsumerException create(Throwable e, String messageCode, Object... args) {
        // Same as above, but also keeps e as the cause.
        return TransformExceptionHelper.createException(e, messageCode, MessageConsumerException::new, args);
    }

}
