/*
 * Turns an exception raised while handling a gateway request into a plain HTTP error response,
 * unless the response was already committed. It maps the exception to a status and, for Sentinel
 * block exceptions, may take a custom body and content type from the flow and degrade
 * depositories. It then runs every UcgFilter's error hook and renders the result through a
 * catch-all router function. The chosen status, content type and body pass from handle to
 * renderErrorResponse through a thread-local, so handle must set it before routing.
 */
package cn.com.torlario.udp.cloud.gateway;

import cn.com.torlario.udp.cloud.gateway.config.UcgResponse;
import cn.com.torlario.udp.cloud.gateway.context.UcgContext;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgDegradeInDepository;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgFlowInDepository;
import cn.com.torlario.udp.cloud.gateway.filter.UcgFilter;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeException;
import com.alibaba.csp.sentinel.slots.block.flow.param.ParamFlowException;

import java.net.ConnectException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.reactive.error.ErrorWebExceptionHandler;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.codec.HttpMessageReader;
import org.springframework.http.codec.HttpMessageWriter;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.reactive.result.view.ViewResolver;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class UcgErrorWebExceptionHandler implements ErrorWebExceptionHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final List<UcgFilter> ucgFilters;

	/**
	 * Optional: when no such bean exists, the field stays null and handleBlockException keeps the
	 * default 403 response.
	 */
	@Autowired(required = false)
	private UcgFlowInDepository flowInDepository;

	@Autowired(required = false)
	private UcgDegradeInDepository degradeInDepository;

	// handle param
	private final List<HttpMessageReader<?>> messageReaders;
	private final List<HttpMessageWriter<?>> messageWriters;
	private final List<ViewResolver> viewResolvers;

	/**
	 * Carries the response chosen in handle to renderErrorResponse, which has no parameter through
	 * which to receive it.
	 */
	private final ThreadLocal<UcgResponse> exceptionHandlerResult = new ThreadLocal<>();

	public UcgErrorWebExceptionHandler(List<UcgFilter> ucgFilters, List<HttpMessageReader<?>> messageReaders,
			List<HttpMessageWriter<?>> messageWriters, List<ViewResolver> viewResolvers) {
		this.ucgFilters = ucgFilters;
		this.messageReaders = messageReaders;
		this.messageWriters = messageWriters;
		this.viewResolvers = viewResolvers;
	}

	@Override
	public Mono<Void> handle(ServerWebExchange exchange, Throwable ex) {
		// Drops any value left on this thread by an earlier error before a new one is prepared.
		exceptionHandlerResult.remove();

		ServerHttpResponse exchangeResponse = exchange.getResponse();
		// Once status and headers are sent they can't be rewritten, so the original error is
		// passed on unchanged.
		if (exchangeResponse.isCommitted()) {
			return Mono.error(ex);
		}

		String resBody = null;
		HttpStatus status;
		String contentType = "text/html;charset=utf-8";
		// 网关内部异常
		if (ex instanceof ResponseStatusException) {
			ResponseStatusException rex = (ResponseStatusException) ex;
			status = rex.getStatus();
			// 5xx statuses are logged as errors, and lower ones such as 404 as warnings.
			if (rex.getStatus().value() >= 500) {
				logger.error(UcgUtils.buildRequestLog(false, exchange, rex.getReason()), ex);
			} else {
				logger.warn(UcgUtils.buildRequestLog(false, exchange, rex.getReason()), ex);
			}
		}
		// 微服务连接失败
		else if (ex instanceof ConnectException) {
			status = HttpStatus.BAD_GATEWAY;
			logger.error(UcgUtils.buildRequestLog(false, exchange, ex.toString()), ex);
		}
		// 启用了SENTINEL
		else if (ex instanceof BlockException) {
			// Default for blocked requests; a depository response, when one is found, replaces the
			// status, content type and body.
			status = HttpStatus.FORBIDDEN;
			BlockException bex = (BlockException) ex;
			UcgResponse res = handleBlockException(bex);
			if (res != null) {
				resBody = res.getBody();
				status = res.getStatus();
				contentType = res.getContentType();
			}
			// Logs the blocked rule's resource together with the exception type, e.g.
			// "orders=DegradeException".
			logger.error(UcgUtils.buildRequestLog(false, exchange, bex.getRule().getResource() + "=" + ex.getClass().getSimpleName()), ex);
		}
		// 其它错误
		else {
			status = HttpStatus.INTERNAL_SERVER_ERROR;
			logger.error(UcgUtils.buildRequestLog(false, exchange, ex.toString()));
			logger.error("", ex);
		}

		// FILTER
		UcgContext.clear();
		if (ucgFilters != null) {
			for (UcgFilter ucgFilter : ucgFilters) {
				// A failing filter is logged and skipped, so the remaining filters still run and
				// the error response is still sent.
				try {
					ucgFilter.errorFilter(exchange);
				} catch (Exception e) {
					logger.error("errorFilter", e);
				}
			}
		}
		if (resBody == null) {
			// Without a custom body, the text is the status line; for example, 502 gives "502 Bad
			// Gateway".
			resBody = status.value() + " " + status.getReasonPhrase();
		}
		exceptionHandlerResult.set(new UcgResponse(status, contentType, resBody));

		ServerRequest newRequest = ServerRequest.create(exchange, this.messageReaders);
		// The route matches every request, so renderErrorResponse builds the response; the
		// original exception resurfaces only if routing yields nothing.
		return RouterFunctions.route(RequestPredicates.all(), this::renderErrorResponse).route(newRequest)
				.switchIfEmpty(Mono.error(ex))
				.flatMap((handler) -> handler.handle(newRequest))
				.flatMap((response) -> write(exchange, response));
	}

	private Mono<ServerResponse> renderErrorResponse(ServerRequest request) {
		UcgResponse responseBean = exceptionHandlerResult.get();
		return ServerResponse.status(responseBean.getStatus())
				.contentType(MediaType.parseMediaType(responseBean.getContentType()))
				.body(BodyInserters.fromValue(responseBean.getBody()));
	}

	/**
	 * Only ParamFlowException and DegradeException are looked up, by the blocked rule's resource
	 * name; any other block type, or a missing depository, returns null.
	 */
	protected UcgResponse handleBlockException(BlockException bex) {
		String resource = bex.getRule().getResource();
		UcgResponse res = null;
		if (bex instanceof ParamFlowException) {
			if (flowInDepository != null) {
				res = flowInDepository.getResponse(resource);
			}
		} else if (bex instanceof DegradeException) {
			if (degradeInDepository != null) {
				res = degradeInDepository.getResponse(resource);
			}
		}
		return res;
	}

	private Mono<? extends Void> write(ServerWebExchange exchange, ServerResponse response) {
		// Copies the rendered content type onto the exchange's response, then writes the body with
		// the handler's own writers and view resolvers.
		exchange.getResponse().getHeaders().setContentType(response.headers().getContentType());
		return response.writeTo(exchange, new ResponseContext());
	}

	/**
	 * Supplies the writers and view resolvers passed to the constructor, which
	 * ServerResponse.writeTo needs to encode the body.
	 */
	private class ResponseContext implements ServerResponse.Context {

		@Override
		public List<HttpMessageWriter<?>> messageWriters() {
			return UcgErrorWebExceptionHandler.this.messageWriters;
		}

		@Override
		public List<ViewResolver> viewResolvers() {
			return UcgErrorWebExceptionHandler.this.viewResolvers;
		}
	}
}
