/*
 * Response-side counterpart of UcgBodyDecryptFilter, using the same depository type and processor.
 * When the depository is enabled and responseProcessSwitch accepts the exchange, it rewrites the
 * response body through UcgBodyProcess.responseProcess. Otherwise the exchange passes through
 * unchanged.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgBodyDecryptDepository;
import cn.com.torlario.udp.cloud.gateway.filter.ciphertext.UcgBodyProcess;
import cn.com.torlario.udp.cloud.gateway.filter.ciphertext.UcgBodyProcessSwitch;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class UcgBodyEncryptResponseFilter implements UcgFilter {
  protected final Logger logger = LoggerFactory.getLogger(this.getClass());
  /**
   * Fixed at -1001, far above the other orders here, which all sit near Integer.MIN_VALUE.
   */
  public static final int ORDER = -1001;
  private final UcgBodyDecryptDepository depository;
  private UcgBodyProcess ucgBodyProcess;
  private UcgBodyProcessSwitch ucgBodyProcessSwitch;

  public UcgBodyEncryptResponseFilter(UcgBodyDecryptDepository depository
          , UcgBodyProcess ucgBodyProcess
          , UcgBodyProcessSwitch ucgBodyProcessSwitch) {
    this.ucgBodyProcess = ucgBodyProcess;
    this.depository = depository;
    this.ucgBodyProcessSwitch = ucgBodyProcessSwitch;
  }

  @Override
  public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
    if (!depository.isEnabled()) {
      return chain.filter(exchange);
    }
    logger.trace("[udp-cloud-gateway]: UcgBodyEncryptResponseFilter start");

    String requestPath = exchange.getRequest().getPath().toString();
    if (!this.ucgBodyProcessSwitch.responseProcessSwitch(exchange, this.depository)) {
      logger.trace("[udp-cloud-gateway]: [BodyDecryptResponse] skip ,path: {}", requestPath);
      return chain.filter(exchange);
    }
    return UcgUtils.rewriteResponseBody(exchange, chain, (serverWebExchange, raw) -> {
      // A null body gives an empty Mono. Unlike the request filter, this lambda does not catch
      // exceptions from responseProcess, so they propagate as thrown.
      if (raw == null) {
        return Mono.empty();
      }
      return Mono.just(this.ucgBodyProcess.responseProcess(raw, this.depository, exchange));
    });
  }

  @Override
  public int getOrder() {
    return ORDER;
  }
}
