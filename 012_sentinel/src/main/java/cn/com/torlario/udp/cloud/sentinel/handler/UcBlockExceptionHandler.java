/*
 * Writes nothing to the response; a blocked request ends as the thrown BlockException, so
 * exception handling above the interceptor decides its status and body.
 */
package cn.com.torlario.udp.cloud.sentinel.handler;

import com.alibaba.csp.sentinel.adapter.spring.webmvc.callback.BlockExceptionHandler;
import com.alibaba.csp.sentinel.slots.block.BlockException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 重新抛出 BlockException，交由上层统一处理
 */
public class UcBlockExceptionHandler implements BlockExceptionHandler {

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, BlockException e) throws Exception {
        throw e;
    }
}
