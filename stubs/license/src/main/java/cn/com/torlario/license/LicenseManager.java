package cn.com.torlario.license;

import java.io.InputStream;

/**
 * Stand-in for the maker's licence library and its licence server, which can't be had here.
 * Like a licence server that refuses, {@link #initialize} always throws a {@link LicenseException}:
 * no licence, setting or file makes it pass.
 */
public final class LicenseManager {

	private static final LicenseManager INSTANCE = new LicenseManager();

	private LicenseManager() {
	}

	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	public void setLicenseModel(String licenseModel) {
	}

	public void setInputStream(InputStream inputStream) {
	}

	public void setMacFile(String macFile) {
	}

	public String initialize(String productCode, String expendInfo) throws LicenseException {
		throw new LicenseException("licence refused: no licence server can be reached for product " + productCode);
	}
}
