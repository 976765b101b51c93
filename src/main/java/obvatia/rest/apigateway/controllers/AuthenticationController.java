/*
 * Issues gateway tokens through two POST endpoints under /authentication, backed by the server at
 * the configured base URL. authenticate first checks the credentials through UserService, then
 * posts them to the server's authenticate route. The auth token comes from the response body, and
 * the refresh token comes from a cookie that a CookieInterceptor captures. refreshToken reads the
 * user ID from the refresh token, loads that user, sends the token as a Cookie header to the
 * server's refresh route, and returns both tokens from the reply cookies. Each call builds its own
 * interceptor and RestTemplate, so cookies never cross between requests, and every failure path
 * ends as HTTP 401.
 */
package obvatia.rest.apigateway.controllers;

import obvatia.rest.apigateway.entities.AuthenticationRequest;
import obvatia.rest.apigateway.entities.AuthenticationResponse;
import obvatia.rest.apigateway.entities.RefreshRequest;
import obvatia.rest.apigateway.entities.RoutePath;
import obvatia.rest.apigateway.entities.ServerAuthenticationRequestDTO;
import obvatia.rest.apigateway.entities.ServerAuthenticationResponseDTO;
import obvatia.rest.apigateway.entities.SystemUserDTO;
import obvatia.rest.apigateway.services.UserService;
import obvatia.rest.apigateway.utils.ApplicationProperties;
import obvatia.rest.apigateway.utils.GatewayJwtTokenUtil;
import obvatia.rest.interceptors.CookieInterceptor;

import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/authentication")
public class AuthenticationController {

    private final GatewayJwtTokenUtil jwtTokenUtil;

    private final UserService usersService;

    private final RestTemplate restTemplate;

    private final ApplicationProperties applicationProperties;

    public AuthenticationController(GatewayJwtTokenUtil jwtTokenUtil, UserService usersService,
                                    RestTemplate restTemplate, ApplicationProperties applicationProperties) {
        this.jwtTokenUtil = jwtTokenUtil;
        this.usersService = usersService;
        this.restTemplate = restTemplate;
        this.applicationProperties = applicationProperties;
    }

    /**
     * Local validation runs first, so credentials that UserService rejects never reach the server.
     */
    @PostMapping("/authenticate")
    public AuthenticationResponse authenticate(@RequestBody AuthenticationRequest authenticationRequest) {
        //validate user credentials
        if (usersService.validateUser(authenticationRequest)) {
            //authenticate user on the server
            CookieInterceptor cookieInterceptor = new CookieInterceptor();
            // The interceptor records cookies while the server response passes through it, and it
            // is read after the call returns, so it must be the same instance that was added to
            // the template.
            RestTemplate cookieRestTemplate = createCookieRestTemplate(cookieInterceptor);
            ServerAuthenticationRequestDTO request = new ServerAuthenticationRequestDTO();
            request.setUsername(authenticationRequest.getUsername());
            request.setPassword(authenticationRequest.getPassword());
            // Marks the server-side login as made by the gateway, as opposed to the user's own
            // username and password, which are copied unchanged.
            request.setApplication("GATEWAY");
            HttpEntity<ServerAuthenticationRequestDTO> entity = new HttpEntity<>(request);
            try {
                // The error handler comes from the shared template. With Spring's default handler
                // a 401 reply raises HttpClientErrorException.Unauthorized, which the catch below
                // maps to the same message as a local rejection. Other client or server errors are
                // not caught here.
                ResponseEntity<ServerAuthenticationResponseDTO> response =
                        cookieRestTemplate.postForEntity(applicationProperties.getBaseURL() + RoutePath.AUTHENTICATE, entity, ServerAuthenticationResponseDTO.class);
                ServerAuthenticationResponseDTO serverAuthResponse = response.getBody();
                // The refresh token is read from the cookie named refreshTokenValue. If the server
                // sets no such cookie, the response carries a null refresh token rather than
                // failing.
                Map<String, String> cookies = cookieInterceptor.getCookies();
                // A successful status with an empty body still counts as no token and becomes a
                // 401.
                if (serverAuthResponse != null) {
                    //build response
                    return new AuthenticationResponse(serverAuthResponse.getAuthToken(),
                            cookies.get("refreshTokenValue"));
                } else {
                    //return unauthorized
                    throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Token was not retrieved for this user!");
                }
            } catch (HttpClientErrorException.Unauthorized e) {
                //return unauthorized
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "The username or password provided is incorrect");
            }
        } else {
            //return unauthorized
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "The username or password provided is incorrect");
        }
    }

    @PostMapping("/refresh")
    public AuthenticationResponse refreshToken(@RequestBody RefreshRequest refreshRequest) {
        // A null ID means the refresh token could not be read by the gateway token util. This
        // check stops the lookup below from running with a null ID.
        Long userID = jwtTokenUtil.getUserIDFromToken(refreshRequest.getRefreshToken());
        if (userID == null) {
            //check if refresh token is valid for this user
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "The refresh token provided is expired or invalid!");
        }
        // The user is loaded because the outgoing cookie header needs the username as well as the
        // refresh token. An unknown ID gets the same 401 message as a bad token.
        SystemUserDTO systemUser = usersService.getSystemUserByID(userID);
        if (systemUser == null) {
            //check if refresh token is valid for a user
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "The refresh token provided is expired or invalid!");
        } else {
            CookieInterceptor cookieInterceptor = new CookieInterceptor();
            RestTemplate cookieRestTemplate = createCookieRestTemplate(cookieInterceptor);
            HttpHeaders headers = new HttpHeaders();
            // The whole refresh credential travels as one Cookie header built by the interceptor,
            // not in a request body.
            headers.add("Cookie", cookieInterceptor.buildCookieHeader(refreshRequest, systemUser.getUserName()));
            HttpEntity<String> entity = new HttpEntity<>(headers);
            //refresh token on the server
            ResponseEntity<Object> response = cookieRestTemplate.exchange(applicationProperties.getBaseURL() + RoutePath.REFRESH_TOKEN, HttpMethod.GET, entity, Object.class);
            // The server reports an expired or rejected refresh token as 204 No Content, not as an
            // error status, so this branch turns it into a 401.
            if (response.getStatusCode() == HttpStatus.NO_CONTENT) {
                //return unauthorized if token is expired
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "The refresh token provided is expired or invalid!");
            } else {
                //build response
                Map<String, String> receivedCookies = cookieInterceptor.getCookies();
                // Both tokens come from cookies on the server reply. Either one is null if the
                // server did not set that cookie.
                return new AuthenticationResponse(receivedCookies.get("authTokenValue"),
                        receivedCookies.get("refreshTokenValue"));
            }
        }
    }

    /**
     * Copies the request factory, converters, error handler and URI handler from the injected
     * template, so calls behave like the shared one. Only this request's interceptor is added.
     * Adding it to the shared bean instead would let concurrent requests share one cookie store.
     */
    private RestTemplate createCookieRestTemplate(CookieInterceptor cookieInterceptor) {
        RestTemplate template = new RestTemplate(restTemplate.getRequestFactory());
        template.setMessageConverters(restTemplate.getMessageConverters());
        template.setErrorHandler(restTemplate.getErrorHandler());
        template.setUriTemplateHandler(restTemplate.getUriTemplateHandler());
        template.getInterceptors().add(cookieInterceptor);
        return template;
    }
}
