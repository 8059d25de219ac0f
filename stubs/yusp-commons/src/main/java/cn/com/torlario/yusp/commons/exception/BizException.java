package cn.com.torlario.yusp.commons.exception;

/**
 * Stand-in for the maker's yusp commons library (not to be had): a business error with its code
 * and error code, as rebuilt by a Feign error decoder from a remote service's exception headers.
 */
public class BizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String code;
	private final String errorCode;

	public BizException(String code, String errorCode, String message) {
		super(message);
		this.code = code;
		this.errorCode = errorCode;
	}

	public static BizException error(String code, String errorCode, String message) {
		return new BizException(code, errorCode, message);
	}

	public String getCode() {
		return code;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
