/*
 * Bean that carries the single token string to refresh, null until set.
 */
package cn.com.torlario.udp.cloud.gateway.controller.vo;

/**
 * 刷新 token 参数
 */
public class RefreshParam {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
