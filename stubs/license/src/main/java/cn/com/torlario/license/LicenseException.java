package cn.com.torlario.license;

/**
 * Stand-in for the maker's licence library (not to be had): the exception a refused licence throws.
 */
public class LicenseException extends Exception {

	public LicenseException(String message) {
		super(message);
	}
}
