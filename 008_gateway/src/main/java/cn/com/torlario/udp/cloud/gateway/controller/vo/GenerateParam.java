/*
 * Plain bean that carries a client id and a client secret as strings, both null until set.
 */
package cn.com.torlario.udp.cloud.gateway.controller.vo;

/**
 * 生成 token 参数
 */
public class GenerateParam {

    private String clientId;

    private String clientSecret;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
