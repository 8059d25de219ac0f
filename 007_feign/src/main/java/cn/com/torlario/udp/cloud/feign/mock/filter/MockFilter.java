/*
 * Servlet filter that, once per request, sets the thread's MockContext flag from a configurable
 * request header and clears it when the chain returns. Feign calls made while the request is
 * handled therefore see whether to use mock data.
 */
package cn.com.torlario.udp.cloud.feign.mock.filter;

import cn.com.torlario.udp.cloud.feign.constant.FeignConstants;
import cn.com.torlario.udp.cloud.feign.mock.MockContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * @description: Mock过滤器
 */
public class MockFilter extends OncePerRequestFilter {
    /**
     * 开启mock功能请求头
     */
    @Value("${udp.feign.mock.header:UDP_MOCK}")
    private String mockHeader = FeignConstants.FEIGN_MOCK_HEADER_VALUE;

    @Override
    protected void doFilterInternal(final HttpServletRequest request,
                                    final HttpServletResponse response,
                                    final FilterChain filterChain) throws ServletException, IOException {
        // Clearing in finally matters because servlet threads are pooled: a flag left behind would
        // make a later, unrelated request on the same thread use mocks, even if the chain threw.
        try {
            this.handleMock(request);
            filterChain.doFilter(request, response);
        } finally {
            // 需要在当前过滤器中清理（只清理MockContext上下文）
            MockContext.clear();
        }
    }


    /**
     * @description: 根据mock请求头设置Mock上下文
     * @params: [request]
     */
    private void handleMock(final HttpServletRequest request) {
        String mockEnabled = request
                .getHeader(this.mockHeader);

        // Boolean.valueOf gives true only for "true" in any letter case; a missing header (null)
        // or any other value sets false.
        MockContext.mock(Boolean.valueOf(mockEnabled));
    }
}
