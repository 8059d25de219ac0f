/*
 * Unchecked exception for messaging errors; both constructors go through PlatformException's
 * constructors that take no code, so the code stays null.
 */
package cn.com.torlario.udp.cloud.message.exception;

/**
 * 消息组件异常
 */
public class MessageException extends PlatformException {

    private static final long serialVersionUID = 1L;

    public MessageException(String message) {
        super(message);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
