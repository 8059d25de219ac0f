package cn.com.torlario.udp.cloud.gateway.openapi;

import org.springframework.http.HttpMethod;

/**
 * http 认证时 POST 的 JSON 内容
 */
public class HttpAuthPostInfo {

    private final String clientId;

    private final String token;

    private final String path;

    private final HttpMethod method;

    public HttpAuthPostInfo(String clientId, String token, String path, HttpMethod method) {
        this.clientId = clientId;
        this.token = token;
        this.path = path;
        this.method = method;
    }

    public String getClientId() {
        return clientId;
    }

    public String getToken() {
        return token;
    }

    public String getPath() {
        return path;
    }

    public HttpMethod getMethod() {
        return method;
    }
}
