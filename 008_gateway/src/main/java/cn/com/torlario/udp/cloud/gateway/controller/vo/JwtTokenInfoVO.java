/*
 * Result bean for token requests. The code and message can only be set through the constructor,
 * while the token, lifetime and expiry are set afterwards.
 */
package cn.com.torlario.udp.cloud.gateway.controller.vo;

/**
 * token 信息，code 0 为成功
 */
public class JwtTokenInfoVO {

    /**
     * Code and msg have no setters, so the no-argument constructor leaves code at 0, which reads
     * as success.
     */
    private int code;

    private String msg;

    private String token;

    /**
     * 有效期（毫秒）
     */
    private long timeout;

    /**
     * 过期时间（毫秒时间戳）
     */
    private long exp;

    public JwtTokenInfoVO() {
    }

    /**
     * Leaves token null and timeout and exp at 0.
     */
    public JwtTokenInfoVO(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getExp() {
        return exp;
    }

    public void setExp(long exp) {
        this.exp = exp;
    }
}
