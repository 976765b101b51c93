/*
 * Gateway global filter that logs each request's method and path before handing the exchange on,
 * then logs method, path and response status once downstream processing ends.
 */
package obvatia.rest.apigateway.filters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class LoggingFilter implements GlobalFilter {
	private static final Logger logger = LoggerFactory.getLogger(LoggingFilter.class);

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		ServerHttpRequest request = exchange.getRequest();
		logger.info("Request: {} {}", request.getMethod(), request.getURI().getPath());

		// doFinally runs on completion, error or cancellation, so the response line is logged even
		// when a later filter fails; the status may be null if none was set.
		return chain.filter(exchange)
				.doFinally(signal -> logger.info("Response: {} {} -> {}", request.getMethod(),
						request.getURI().getPath(), exchange.getResponse().getStatusCode()));
	}
}
