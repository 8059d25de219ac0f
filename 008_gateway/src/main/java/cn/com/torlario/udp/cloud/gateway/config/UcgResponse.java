/*
 * Mutable holder for a custom HTTP reply. The flow and degrade Rule classes use it as their
 * optional response.
 */
package cn.com.torlario.udp.cloud.gateway.config;

import org.springframework.http.HttpStatus;

/**
 * Description: 自定义响应（状态、内容类型、内容），默认 403 text/html
 */
public class UcgResponse {

    private HttpStatus status = HttpStatus.FORBIDDEN;

    private String contentType = "text/html;charset=utf-8";

    /**
     * No default, so it is null until set, unlike status and contentType.
     */
    private String body;

    public UcgResponse() {
    }

    /**
     * Replaces all three defaults, so passing null for any argument stores null instead of keeping
     * 403 or text/html.
     */
    public UcgResponse(HttpStatus status, String contentType, String body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public void setStatus(HttpStatus status) {
        this.status = status;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
