/*
 * Wires the gateway's error handler and pre-routing filter as beans, both built from the list of
 * UcgFilter beans. It also forwards refresh-scope refresh events to every UcgDepository so each
 * can reload its data. Each bean backs off when the application already defines its own bean of
 * that type.
 */
package cn.com.torlario.udp.cloud.gateway;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgDepository;
import cn.com.torlario.udp.cloud.gateway.filter.UcgBeforeFilter;
import cn.com.torlario.udp.cloud.gateway.filter.UcgFilter;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.context.scope.refresh.RefreshScopeRefreshedEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.web.reactive.result.view.ViewResolver;

@Configuration(proxyBeanMethods = false)
public class UcgAutoConfiguration {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Optional injection: this stays null when the context has no UcgDepository beans, which is
	 * why the refresh listener checks for null first.
	 */
	@Autowired(required = false)
	private List<UcgDepository<?>> ucgDepositories;

	@Bean
	@Order(Ordered.HIGHEST_PRECEDENCE)
	@ConditionalOnMissingBean
	public UcgErrorWebExceptionHandler ucgErrorWebExceptionHandler(List<UcgFilter> ucgFilters,
			ObjectProvider<List<ViewResolver>> viewResolvers, ServerCodecConfigurer configurer) {
		logger.info("[udp-cloud-gateway]: register UcgErrorWebExceptionHandler");
		// Reuses the codec configurer's readers and writers to render error bodies; when no
		// view-resolver list is available, an empty list is passed instead.
		return new UcgErrorWebExceptionHandler(ucgFilters, configurer.getReaders(), configurer.getWriters(),
				viewResolvers.getIfAvailable(Collections::emptyList));
	}

	@Bean
	@Order(Ordered.HIGHEST_PRECEDENCE)
	@ConditionalOnMissingBean
	public UcgBeforeFilter ucgBeforeFilter(List<UcgFilter> ucgFilters, List<UcgDepository<?>> ucgDepositories) {
		logger.info("[udp-cloud-gateway]: register UcgBeforeFilter");
		return new UcgBeforeFilter(ucgFilters, ucgDepositories);
	}

	@EventListener(classes = RefreshScopeRefreshedEvent.class)
	public void handleRefreshScopeRefreshedEvent(RefreshScopeRefreshedEvent event) {
		if (ucgDepositories == null) {
			return;
		}
		logger.info("[udp-cloud-gateway]: refreshScopeRefreshed {}", event.getName());
		// Depositories are refreshed in list order, and an exception from one stops the loop, so
		// later ones are not refreshed.
		for (UcgDepository<?> depository : ucgDepositories) {
			depository.onRefresh();
		}
	}

}
