/*
 * Gateway-wide filter that asks the authentication service to validate the token on every
 * exchange, then passes the same exchange unchanged to the rest of the chain.
 */
package obvatia.rest.apigateway.filters;

import obvatia.rest.apigateway.services.AuthenticationService;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class AuthenticationFilter implements GlobalFilter {
	private final AuthenticationService authService;
	
	public AuthenticationFilter(AuthenticationService authService) {
		this.authService = authService;
	}

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		// Any result of validateToken is discarded; the request continues unless this call throws.
		this.authService.validateToken(exchange);
		
		return chain.filter(exchange);
	}	
}
