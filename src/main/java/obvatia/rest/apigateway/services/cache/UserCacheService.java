/*
 * Spring service that loads the full user list from the base URL plus RoutePath.USERS and caches
 * it under "users". Like ModuleCacheService, its parameterless method yields one shared entry, so
 * backend user changes stay invisible until that cache is evicted.
 */
package obvatia.rest.apigateway.services.cache;

import obvatia.rest.apigateway.entities.RestResourceUser;
import obvatia.rest.apigateway.entities.RoutePath;
import obvatia.rest.apigateway.utils.ApplicationProperties;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class UserCacheService {

    private final RestTemplate restTemplate;
    private final ApplicationProperties applicationProperties;

    public UserCacheService(RestTemplate restTemplate, ApplicationProperties applicationProperties) {
        this.restTemplate = restTemplate;
        this.applicationProperties = applicationProperties;
    }

    @Cacheable("users")
    public List<RestResourceUser> getAllUsers() {
        // exchange with a ParameterizedTypeReference keeps the List element type at runtime, so
        // the JSON array is mapped to RestResourceUser objects rather than generic maps, which
        // getForObject with List.class would give.
        return restTemplate.exchange(applicationProperties.getBaseURL() + RoutePath.USERS, HttpMethod.GET, null,
                new ParameterizedTypeReference<List<RestResourceUser>>() {
                }).getBody();
    }
}
