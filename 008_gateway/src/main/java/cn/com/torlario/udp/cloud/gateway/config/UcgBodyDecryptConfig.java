/*
 * Holds the key strings and path lists used by the body encryption and decryption feature. Spring
 * Boot binds them from properties under udp.cloud.gateway.body-decrypt through the setters,
 * mapping names such as sm2-private-key onto the matching field. UcgBodyDecryptAutoConfiguration
 * enables binding and passes this one instance to UcgBodyDecryptDepository, which both the request
 * filter and the response filter receive. Keys are kept as plain strings with no format check here
 * and stay null when unset, while both path lists start empty.
 */
package cn.com.torlario.udp.cloud.gateway.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>Title: UcgBodyDecryptConfig</p>
 * <p>Description: 请求体报文解密配置</p>
 */
@ConfigurationProperties("udp.cloud.gateway.body-decrypt")
public class UcgBodyDecryptConfig extends UcgConfig {

    /**
     * 国密2解密秘钥
     */
    private String sm2PrivateKey;

    /**
     * sm2Plus解密秘钥
     */
    private String sm2PlusPrivateKey;

    /**
     * 国密4解密秘钥
     */
    private String sm4PrivateKey;

    /**
     * rsa解密秘钥
     */
    private String rsaPrivateKey;

    /**
     * 其他算法解密秘钥
     */
    private String otherPrivateKey;

    /**
     * 国密2加密秘钥
     */
    private String sm2PublicKey;
    /**
     * 国密4加密秘钥
     */
    private String sm4PublicKey;

    /**
     * rsa加密秘钥
     */
    private String rsaPublicKey;

    /**
     * 其他算法加密秘钥
     */
    private String otherPublicKey;

    /**
     * 请求解密路径
     */
    private List<String> requestPaths = new ArrayList<>();

    /**
     * 响应加密路径
     */
    private List<String> responsePaths = new ArrayList<>();

    /**
     * Null until sm2-private-key is configured under the prefix, since the field has no default
     * and the setter accepts any string.
     */
    public String getSm2PrivateKey() {
        return sm2PrivateKey;
    }

    public void setSm2PrivateKey(String sm2PrivateKey) {
        this.sm2PrivateKey = sm2PrivateKey;
    }

    public String getSm4PrivateKey() {
        return sm4PrivateKey;
    }

    public void setSm4PrivateKey(String sm4PrivateKey) {
        this.sm4PrivateKey = sm4PrivateKey;
    }

    public String getRsaPrivateKey() {
        return rsaPrivateKey;
    }

    public void setRsaPrivateKey(String rsaPrivateKey) {
        this.rsaPrivateKey = rsaPrivateKey;
    }

    public String getSm2PublicKey() {
        return sm2PublicKey;
    }

    public void setSm2PublicKey(String sm2PublicKey) {
        this.sm2PublicKey = sm2PublicKey;
    }

    public String getSm4PublicKey() {
        return sm4PublicKey;
    }

    public void setSm4PublicKey(String sm4PublicKey) {
        this.sm4PublicKey = sm4PublicKey;
    }

    public String getRsaPublicKey() {
        return rsaPublicKey;
    }

    public void setRsaPublicKey(String rsaPublicKey) {
        this.rsaPublicKey = rsaPublicKey;
    }

    public String getOtherPrivateKey() {
        return otherPrivateKey;
    }

    public void setOtherPrivateKey(String otherPrivateKey) {
        this.otherPrivateKey = otherPrivateKey;
    }

    public String getOtherPublicKey() {
        return otherPublicKey;
    }

    public void setOtherPublicKey(String otherPublicKey) {
        this.otherPublicKey = otherPublicKey;
    }

    /**
     * Returns the field itself, not a copy, so a caller that adds to it changes what every later
     * reader of this config sees.
     */
    public List<String> getRequestPaths() {
        return requestPaths;
    }

    /**
     * Spring binds request-paths here; passing null replaces the empty default, and
     * getRequestPaths then returns null.
     */
    public void setRequestPaths(List<String> requestPaths) {
        this.requestPaths = requestPaths;
    }

    public List<String> getResponsePaths() {
        return responsePaths;
    }

    /**
     * sm2Plus is the one algorithm in this class with a private key field but no public key field.
     */
    public String getSm2PlusPrivateKey() {
        return sm2PlusPrivateKey;
    }

    public void setSm2PlusPrivateKey(String sm2PlusPrivateKey) {
        this.sm2PlusPrivateKey = sm2PlusPrivateKey;
    }

    /**
     * Same rules as setRequestPaths: the given list replaces the empty default as is, including
     * null.
     */
    public void setResponsePaths(List<String> responsePaths) {
        this.responsePaths = responsePaths;
    }

}
