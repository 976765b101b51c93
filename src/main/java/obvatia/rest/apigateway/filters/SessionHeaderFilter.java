/*
 * Adds a session header to each request. It strips the bearer prefix from the Authorization
 * header, looks up the system user for that token through the user service, and then fetches that
 * user's workstation from the shared SessionManager singleton. When both are found, five IDs are
 * written into a JSON object, Base64-encoded and set as X-Abs-Session on a mutated copy of the
 * request. Otherwise the header is set to an empty string. The mutated exchange is the one that
 * continues down the chain.
 */
package obvatia.rest.apigateway.filters;

import obvatia.rest.apigateway.entities.GatewaySessionWorkstationDTO;
import obvatia.rest.apigateway.entities.SystemUserDTO;
import obvatia.rest.apigateway.services.UserService;
import obvatia.rest.apigateway.services.cache.SessionManager;

import java.util.Base64;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.http.HttpHeaders;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

public class SessionHeaderFilter implements GlobalFilter{
	private final UserService usersService;
	
	public SessionHeaderFilter(UserService usersService) {
		this.usersService = usersService;
	}
	
	@Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		
		
		HttpHeaders headers = exchange.getRequest().getHeaders();
		String result ="";
		// getFirst returns null when no Authorization header is present, so this line needs the
		// header to exist. replace removes every occurrence of "Bearer ", not only a leading one.
		String bearerToken = headers.getFirst(HttpHeaders.AUTHORIZATION).replace("Bearer ", "");
		SystemUserDTO systemUserDTO = usersService.getSystemUserByToken(bearerToken);
		GatewaySessionWorkstationDTO workstation = systemUserDTO != null
				? SessionManager.getInstance().getSessionWorkstation(systemUserDTO.getId())
				: null;
		if (systemUserDTO!=null && workstation!=null) {
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode jObject = mapper.createObjectNode();
			
			jObject.put("businessUnitID", workstation.getBusinessUnitID());
			jObject.put("languageID", systemUserDTO.getLanguageId());
			jObject.put("workstationID", workstation.getId());
			jObject.put("sysUserID", systemUserDTO.getId());
			jObject.put("plantDepartmentID", workstation.getPlantDepartmentID());
			
			result = Base64.getEncoder().encodeToString(jObject.toString().getBytes());
		}
		// The header lambda below can only capture an effectively final variable, so result is
		// copied here.
		String finalResult = result;
		// set replaces any X-Abs-Session value the client already sent, so downstream services see
		// only the value built here.
		ServerWebExchange modifiedExchange = exchange.mutate()
				.request(builder -> builder.headers(httpHeaders -> httpHeaders.set("X-Abs-Session", finalResult)))
				.build();
		
        return chain.filter(modifiedExchange);
	}

}
