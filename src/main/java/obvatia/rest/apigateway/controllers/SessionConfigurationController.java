/*
 * Binds a workstation to the caller's gateway session through a single POST endpoint. The caller's
 * Authorization header is forwarded unchanged to the server's workstation route, with the
 * workstation code as a query parameter. If the server returns a workstation, it is stored in the
 * SessionManager singleton under the ID of the user named in the bearer token. A missing code
 * gives 400, any failed server call gives 401, and an empty server body gives 404.
 */
package obvatia.rest.apigateway.controllers;

import obvatia.rest.apigateway.entities.GatewaySessionWorkstationDTO;
import obvatia.rest.apigateway.entities.ResponseDTO;
import obvatia.rest.apigateway.entities.RoutePath;
import obvatia.rest.apigateway.entities.SystemUserDTO;
import obvatia.rest.apigateway.entities.WorkstationRequest;
import obvatia.rest.apigateway.services.UserService;
import obvatia.rest.apigateway.services.cache.SessionManager;
import obvatia.rest.apigateway.utils.ApplicationProperties;
import obvatia.rest.apigateway.utils.GatewayJwtTokenUtil;

import java.net.URI;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/sessionConfiguration")
public class SessionConfigurationController {

    private final GatewayJwtTokenUtil jwtTokenUtil;

    private final UserService usersService;

    private final RestTemplate restTemplate;

    private final ApplicationProperties applicationProperties;

    public SessionConfigurationController(GatewayJwtTokenUtil jwtTokenUtil, UserService usersService,
                                          RestTemplate restTemplate, ApplicationProperties applicationProperties) {
        this.jwtTokenUtil = jwtTokenUtil;
        this.usersService = usersService;
        this.restTemplate = restTemplate;
        this.applicationProperties = applicationProperties;
    }

    @PostMapping
    public ResponseEntity<ResponseDTO> setSessionWorkstation(@RequestHeader("Authorization") String authorizationHeader, @RequestBody WorkstationRequest workstationRequest) {
        HttpHeaders headers = new HttpHeaders();
        // The raw JWT is only needed to read the username. The server still receives the full
        // header with its Bearer prefix.
        String bearerToken = authorizationHeader.replace("Bearer ", "");
        headers.add("Authorization", authorizationHeader);
        HttpEntity<String> entity = new HttpEntity<>("body", headers);
        // Only null is rejected here. An empty code is still sent to the server.
        if (workstationRequest.getWorkstationCode() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Missing workstationCode!");
        }
        // For example, code W1 yields the base URL followed by
        // /gateway/workstation?workstationCode=W1.
        URI getUri = UriComponentsBuilder
                .fromUriString(applicationProperties.getBaseURL() + RoutePath.SESSION_WORKSTATION)
                .queryParam("workstationCode", workstationRequest.getWorkstationCode())
                .build()
                .toUri();
        ResponseEntity<GatewaySessionWorkstationDTO> response = null;
        try {
            response = restTemplate.exchange(getUri, HttpMethod.GET, entity, GatewaySessionWorkstationDTO.class);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Invalid or missing token!");
        }
        GatewaySessionWorkstationDTO workstationDTO = response.getBody();
        if (workstationDTO == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Invalid workstation code!");
        }
        // The user is resolved from the token's username, not from the server reply. The session
        // entry is therefore keyed by the caller's own user ID.
        SystemUserDTO systemUserDTO = usersService.getSystemUserByUsername(jwtTokenUtil.getUsernameFromToken(bearerToken));
        SessionManager.getInstance().updateSessionWorkstation(systemUserDTO.getId(), workstationDTO);
        return new ResponseEntity<>(new ResponseDTO("OK"), HttpStatus.OK);
    }
}
