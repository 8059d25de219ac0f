/*
 * Gives a read-only view of the body-decryption config. It exposes the request and response path
 * lists and the SM2, SM2 plus, SM4, RSA and other key strings, and each getter reads the config at
 * the moment it is called.
 */
package cn.com.torlario.udp.cloud.gateway.depositories;

import cn.com.torlario.udp.cloud.gateway.config.UcgBodyDecryptConfig;

import java.util.List;

public class UcgBodyDecryptDepository extends UcgDepository<UcgBodyDecryptConfig> {

	public UcgBodyDecryptDepository(UcgBodyDecryptConfig ucgConfig) {
		super(ucgConfig);
	}

	/**
	 * Left empty because no getter caches anything, so a changed config needs no rebuild.
	 */
	@Override
	public void reload() {
	}

	public List<String> getRequestPaths() {
		return ucgConfig.getRequestPaths();
	}

	public List<String> getResponsePaths() {
		return ucgConfig.getResponsePaths();
	}

	public String getSm2PrivateKey() {
		return ucgConfig.getSm2PrivateKey();
	}

	public String getSm2PlusPrivateKey() {
		return ucgConfig.getSm2PlusPrivateKey();
	}

	public String getSm4PrivateKey() {
		return ucgConfig.getSm4PrivateKey();
	}

	public String getRsaPrivateKey() {
		return ucgConfig.getRsaPrivateKey();
	}

	public String getSm2PublicKey() {
		return ucgConfig.getSm2PublicKey();
	}

	public String getSm4PublicKey() {
		return ucgConfig.getSm4PublicKey();
	}

	public String getRsaPublicKey() {
		return ucgConfig.getRsaPublicKey();
	}

	public String getOtherPrivateKey() {
		return ucgConfig.getOtherPrivateKey();
	}

	public String getOtherPublicKey() {
		return ucgConfig.getOtherPublicKey();
	}
}
