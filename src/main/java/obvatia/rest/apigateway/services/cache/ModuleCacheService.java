/*
 * Spring service that fetches the module list with a GET to the base URL plus RoutePath.MODULES
 * and caches it under "modules". Since the method takes no arguments, all calls share one cache
 * entry and get the first fetched result until that cache is cleared.
 */
package obvatia.rest.apigateway.services.cache;

import obvatia.rest.apigateway.entities.GatewayRestModulesDTO;
import obvatia.rest.apigateway.entities.RoutePath;
import obvatia.rest.apigateway.utils.ApplicationProperties;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ModuleCacheService {

    private final RestTemplate restTemplate;
    private final ApplicationProperties applicationProperties;

    public ModuleCacheService(RestTemplate restTemplate, ApplicationProperties applicationProperties) {
        this.restTemplate = restTemplate;
        this.applicationProperties = applicationProperties;
    }

    /**
     * Caching only applies through the Spring proxy; a call from inside this class would reach the
     * backend every time.
     */
    @Cacheable("modules")
    public GatewayRestModulesDTO getAllModules() {
        return restTemplate.getForObject(applicationProperties.getBaseURL() + RoutePath.MODULES,
                GatewayRestModulesDTO.class);
    }
}
