/*
 * Base unchecked exception that carries an optional error code alongside the message and the
 * cause.
 */
package cn.com.torlario.udp.cloud.message.exception;

/**
 * 平台异常基础类（unchecked），带错误码
 */
public class PlatformException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    /**
     * Constructors without a code pass null, so getCode returns null for exceptions built through
     * them.
     */
    public PlatformException(String message) {
        this(null, message);
    }

    public PlatformException(String code, String message) {
        super(message);
        this.code = code;
    }

    public PlatformException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public PlatformException(String message, Throwable cause) {
        this(null, message, cause);
    }

    public String getCode() {
        return code;
    }
}
