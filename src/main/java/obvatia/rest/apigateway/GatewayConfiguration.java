/*
 * Registers three global filters that run on every proxied request, and exposes the HTTP client
 * produced by SecurityService as a bean. The @Order values fix the chain: logging runs first, then
 * AuthenticationFilter with the injected AuthenticationService, then SessionHeaderFilter with
 * UserService. The services arrive through the constructor and are handed to the filters when
 * these beans are created.
 */
package obvatia.rest.apigateway;

import obvatia.rest.apigateway.filters.AuthenticationFilter;
import obvatia.rest.apigateway.filters.LoggingFilter;
import obvatia.rest.apigateway.filters.SessionHeaderFilter;
import obvatia.rest.apigateway.services.AuthenticationService;
import obvatia.rest.apigateway.services.SecurityService;
import obvatia.rest.apigateway.services.UserService;

import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

import reactor.netty.http.client.HttpClient;

@Configuration
public class GatewayConfiguration {

    private final SecurityService securityService;
    private final AuthenticationService authService;
    private final UserService usersService;

    public GatewayConfiguration(SecurityService securityService, AuthenticationService authService,
            UserService usersService) {
        this.securityService = securityService;
        this.authService = authService;
        this.usersService = usersService;
    }

    @Order(0)
    @Bean
    public GlobalFilter loggingFilter() {
        return new LoggingFilter();
    }

    @Order(1)
    @Bean
    public GlobalFilter authFilter() {
        return new AuthenticationFilter(authService);
    }

    @Order(2)
    @Bean
    public GlobalFilter sessionFilter() {
        return new SessionHeaderFilter(usersService);
    }

    /**
     * The client comes entirely from SecurityService; this method only publishes it as a bean.
     */
    @Bean
    public HttpClient httpClient() {
        return securityService.getHttpClient();
    }

}
