/*
 * Adds the header feign-request with value "true" to every request template passed to apply.
 */
package cn.com.torlario.udp.cloud.feign.interceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

public class FeignRequestTagInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate template) {
        template.header("feign-request", "true");
    }
}
