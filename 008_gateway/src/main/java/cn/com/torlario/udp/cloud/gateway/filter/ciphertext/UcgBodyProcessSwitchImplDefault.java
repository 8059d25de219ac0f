/*
 * Decides per request whether the body process applies, by ant-matching the full request path
 * against path lists from the depository: one list gates request decryption, the other gates
 * response encryption. The two switches are independent, so a path can be decrypted without its
 * response being encrypted.
 */
package cn.com.torlario.udp.cloud.gateway.filter.ciphertext;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgBodyDecryptDepository;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

/**
 * 自动加解密的开关控制
 */
@Service
public class UcgBodyProcessSwitchImplDefault implements UcgBodyProcessSwitch {

    @Override
    public boolean requestProcessSwitch(ServerWebExchange exchange, UcgBodyDecryptDepository depository){
        // 请求路径匹配配置的解密路径时处理
        String requestPath = exchange.getRequest().getPath().toString();
        if (UcgUtils.antMatch(requestPath, depository.getRequestPaths())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean responseProcessSwitch(ServerWebExchange exchange, UcgBodyDecryptDepository depository){
        // 请求路径匹配配置的加密路径时处理
        String requestPath = exchange.getRequest().getPath().toString();
        // Mirrors the request check, but against the separately configured response path list.
        if (UcgUtils.antMatch(requestPath, depository.getResponsePaths())) {
            return true;
        }
        return false;
    }
}
