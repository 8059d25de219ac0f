/*
 * Answers GET-style requests to exactly "/swagger-resources" by merging the provider's default
 * Swagger resources with one resource per gateway route that has a Path predicate, then writing
 * the list as JSON. Every other path goes down the WebFilterChain untouched. Route collection runs
 * in a CompletableFuture whose result is awaited, so this request thread blocks until all route
 * definitions have been read. If anything throws, the stack trace is printed and the request falls
 * through to the chain as if the path had not matched.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.cloud.gateway.handler.predicate.PredicateDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionLocator;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

import springfox.documentation.swagger.web.SwaggerResource;
import springfox.documentation.swagger.web.SwaggerResourcesProvider;

/**
 * Swagger 资源聚合过滤器
 *
 */
public class UcgSwaggerFilter implements WebFilter {

    private static final String SWAGGER_URI = "/swagger-resources";

    private final RouteDefinitionLocator locator;

    private final SwaggerResourcesProvider resourcesProvider;

    public UcgSwaggerFilter(RouteDefinitionLocator locator, SwaggerResourcesProvider resourcesProvider) {
        this.locator = locator;
        this.resourcesProvider = resourcesProvider;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        String path = exchange.getRequest().getPath().toString();
        // The comparison is exact, so "/swagger-resources/" or any longer path is not intercepted.
        if (!SWAGGER_URI.equals(path)) {
            return chain.filter(exchange);
        }

        try {
            List<SwaggerResource> resources = new ArrayList<>();

            List<SwaggerResource> defaultResources = resourcesProvider.get();

            // Calling get() on the future blocks until the async task finishes, and toStream()
            // inside it blocks on the route Flux as well.
            List<SwaggerResource> newResources = CompletableFuture.supplyAsync(() -> {

                List<SwaggerResource> resourcesExt = new ArrayList<>();

                this.locator.getRouteDefinitions().toStream().forEach(route -> {
                    // Only the first predicate named "Path" is used; routes without one add no
                    // resource.
                    Optional<PredicateDefinition> optional = route.getPredicates().stream().filter(predicateDefinition -> "Path".equals(predicateDefinition.getName())).findFirst();

                    if (optional.isPresent()) {
                        // 路由 uri 的 host 作为资源名
                        String host = route.getUri().getHost();

                        PredicateDefinition predicate = optional.get();
                        Map<String, String> args = predicate.getArgs();

                        // Reads the explicit "pattern" argument first, then falls back to the
                        // first generated argument key used for shortcut-style predicate
                        // arguments.
                        String pattern = args.get("pattern");
                        if (pattern == null) {
                            pattern = args.get("_genkey_0");
                        }

                        if (pattern != null) {
                            String location = pattern.replaceFirst("/\\*\\*", "/v2/api-docs");
                            SwaggerResource swaggerResource = new SwaggerResource();
                            // The route URI's host becomes the resource name, so two routes to the
                            // same host produce entries with the same name.
                            swaggerResource.setName(host);
                            swaggerResource.setSwaggerVersion("2.0");
                            swaggerResource.setLocation(location);
                            swaggerResource.setUrl(location);
                            resourcesExt.add(swaggerResource);
                        }
                    }

                });

                return resourcesExt;
            }).get();

            // Default resources come first in the JSON array, followed by the route-derived ones.
            resources.addAll(defaultResources);
            resources.addAll(newResources);

            ObjectMapper objectMapper = new ObjectMapper();
            byte[] reBody = objectMapper.writeValueAsBytes(resources);

            ServerHttpResponse response = exchange.getResponse();
            // The body is written directly and the chain is not called, so the request ends here.
            return response.writeWith(Mono.fromSupplier(() -> {
                    DataBufferFactory bufferFactory = response.bufferFactory();
                    return bufferFactory.wrap(reBody);
            }));
    
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when building or serializing the list failed.
        return chain.filter(exchange);
    }

}
