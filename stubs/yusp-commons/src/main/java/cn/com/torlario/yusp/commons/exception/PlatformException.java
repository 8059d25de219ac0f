package cn.com.torlario.yusp.commons.exception;

/**
 * Stand-in for the maker's yusp commons library (not to be had): a platform (system) error.
 */
public class PlatformException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PlatformException(String message) {
		super(message);
	}
}
