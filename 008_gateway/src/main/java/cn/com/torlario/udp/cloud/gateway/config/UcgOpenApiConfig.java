/*
 * Binds the udp.cloud.gateway.open-api properties, which describe the API paths that are exposed,
 * the clients allowed to use them, and how those clients authenticate. Paths and clients can be
 * given either as one JSON array string or as a list of per-item JSON strings, each shaped like
 * the nested Path and Client classes. A client's pathIds hold Path id values. The header names for
 * client id, secret and token, the JWT and HTTP-auth timeouts, and the session context class all
 * fall back to constants in UcgUtils.
 */
package cn.com.torlario.udp.cloud.gateway.config;

import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.HttpMethod;

/**
 * Description: 开放 API 配置。clientsString / pathsString 为 JSON 数组，clients / paths 每项为一个 JSON 对象
 */
@ConfigurationProperties("udp.cloud.gateway.open-api")
public class UcgOpenApiConfig extends UcgConfig {

    /**
     * The whole client array as a single string. It is null unless set, and it sits alongside the
     * per-item clients list.
     */
    private String clientsString;

    /**
     * The whole path array as a single string, null unless set.
     */
    private String pathsString;

    /**
     * One JSON object string per client. The list is empty by default rather than null.
     */
    private List<String> clients = new ArrayList<>();

    /**
     * One JSON object string per path, empty by default.
     */
    private List<String> paths = new ArrayList<>();

    /**
     * Plain path strings, empty by default.
     */
    private List<String> ignorePaths = new ArrayList<>();

    /**
     * Names of the request fields that hold the client id and secret. Their defaults come from
     * UcgUtils.
     */
    private String clientIdName = UcgUtils.DEFAULT_CLIENT_ID_NAME;

    private String clientSecretName = UcgUtils.DEFAULT_CLIENT_SECRET_NAME;

    /**
     * Defaults to UcgUtils.TOKEN_KEY_NAME, the same constant UcgUaaAuthConfig uses for its token
     * header name.
     */
    private String tokenName = UcgUtils.TOKEN_KEY_NAME;

    /**
     * 是否向后端保留客户端密钥请求头
     */
    private boolean keepClientSecret;

    /**
     * JWT 有效期（毫秒）
     */
    private long jwtTimeout = UcgUtils.DEFAULT_JWT_TIMEOUT;

    /**
     * http 认证超时（毫秒）
     */
    private long httpAuthTimeout = UcgUtils.DEFAULT_HTTP_AUTH_TIMEOUT;

    /**
     * No default, so it stays null until configured.
     */
    private URI httpAuthUrl;

    /**
     * A class name held as text, with the same UcgUtils default as in UcgUaaAuthConfig.
     */
    private String sessionContextClass = UcgUtils.DEFAULT_SESSION_CONTEXT_CLASS;

    /**
     * Neither this field nor defaultClientSecret has a default, so both stay null unless set.
     */
    private String defaultClientId;

    private String defaultClientSecret;

    public String getClientsString() {
        return clientsString;
    }

    public void setClientsString(String clientsString) {
        this.clientsString = clientsString;
    }

    public String getPathsString() {
        return pathsString;
    }

    public void setPathsString(String pathsString) {
        this.pathsString = pathsString;
    }

    public List<String> getClients() {
        return clients;
    }

    public void setClients(List<String> clients) {
        this.clients = clients;
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public List<String> getIgnorePaths() {
        return ignorePaths;
    }

    public void setIgnorePaths(List<String> ignorePaths) {
        this.ignorePaths = ignorePaths;
    }

    public String getClientIdName() {
        return clientIdName;
    }

    public void setClientIdName(String clientIdName) {
        this.clientIdName = clientIdName;
    }

    public String getClientSecretName() {
        return clientSecretName;
    }

    public void setClientSecretName(String clientSecretName) {
        this.clientSecretName = clientSecretName;
    }

    public String getTokenName() {
        return tokenName;
    }

    public void setTokenName(String tokenName) {
        this.tokenName = tokenName;
    }

    public boolean isKeepClientSecret() {
        return keepClientSecret;
    }

    public void setKeepClientSecret(boolean keepClientSecret) {
        this.keepClientSecret = keepClientSecret;
    }

    public long getJwtTimeout() {
        return jwtTimeout;
    }

    public void setJwtTimeout(long jwtTimeout) {
        this.jwtTimeout = jwtTimeout;
    }

    public long getHttpAuthTimeout() {
        return httpAuthTimeout;
    }

    public void setHttpAuthTimeout(long httpAuthTimeout) {
        this.httpAuthTimeout = httpAuthTimeout;
    }

    public URI getHttpAuthUrl() {
        return httpAuthUrl;
    }

    public void setHttpAuthUrl(URI httpAuthUrl) {
        this.httpAuthUrl = httpAuthUrl;
    }

    public String getSessionContextClass() {
        return sessionContextClass;
    }

    public void setSessionContextClass(String sessionContextClass) {
        this.sessionContextClass = sessionContextClass;
    }

    public String getDefaultClientId() {
        return defaultClientId;
    }

    public void setDefaultClientId(String defaultClientId) {
        this.defaultClientId = defaultClientId;
    }

    public String getDefaultClientSecret() {
        return defaultClientSecret;
    }

    public void setDefaultClientSecret(String defaultClientSecret) {
        this.defaultClientSecret = defaultClientSecret;
    }

    /**
     * 开放的 API：地址为 "/" + prefix + uri
     */
    public static class Path {

        private String id;

        /**
         * Joined with uri as "/" + prefix + uri. For example, prefix "api" and uri "/v1/x" give
         * "/api/v1/x". A leading slash in prefix would produce a double slash.
         */
        private String prefix;

        private String uri;

        /**
         * A Spring HttpMethod, null when unset.
         */
        private HttpMethod method;

        /**
         * 是否无需认证
         */
        private boolean open;

        /**
         * 默认请求头，k=v;k=v
         */
        private String defaultHeaders;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public HttpMethod getMethod() {
            return method;
        }

        public void setMethod(HttpMethod method) {
            this.method = method;
        }

        /**
         * Defaults to false, so a path requires authentication unless it is marked open.
         */
        public boolean isOpen() {
            return open;
        }

        public void setOpen(boolean open) {
            this.open = open;
        }

        /**
         * For example, "a=1;b=2" gives two headers: a with value 1 and b with value 2.
         */
        public String getDefaultHeaders() {
            return defaultHeaders;
        }

        public void setDefaultHeaders(String defaultHeaders) {
            this.defaultHeaders = defaultHeaders;
        }
    }

    /**
     * 客户端，authType: simple / jwt / http / ignore
     */
    public static class Client {

        private String clientId;

        private String clientSecret;

        /**
         * A plain string rather than an enum, so binding accepts any text here.
         */
        private String authType;

        /**
         * Values match Path id values. The list is empty by default.
         */
        private List<String> pathIds = new ArrayList<>();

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

        public String getAuthType() {
            return authType;
        }

        public void setAuthType(String authType) {
            this.authType = authType;
        }

        public List<String> getPathIds() {
            return pathIds;
        }

        public void setPathIds(List<String> pathIds) {
            this.pathIds = pathIds;
        }
    }
}
