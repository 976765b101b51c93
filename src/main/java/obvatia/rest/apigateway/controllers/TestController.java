/*
 * Answers GET on the root path by probing the server's monitoring route and returning a status
 * sentence. A RestClientException from the probe is logged and described in the returned text, not
 * turned into an error status.
 */
package obvatia.rest.apigateway.controllers;

import obvatia.rest.apigateway.entities.RoutePath;
import obvatia.rest.apigateway.utils.ApplicationProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/")
public class TestController {

    private Logger log = LoggerFactory.getLogger(getClass());

    private final ApplicationProperties applicationProperties;

    private final RestTemplate restTemplate;

    public TestController(RestTemplate restTemplate, ApplicationProperties applicationProperties) {
        this.restTemplate = restTemplate;
        this.applicationProperties = applicationProperties;
    }

    @GetMapping
    public String test() {
        try {
            // The response body is discarded. Only whether the call completes without a
            // RestClientException decides the result.
            restTemplate.getForObject(applicationProperties.getBaseURL() + RoutePath.TEST, String.class);
        } catch (RestClientException ex) {
            log.error(ex.getMessage(), ex);
            return "Error: Gateway connection to the Abssolute server not established.";
        }
        return "Gateway up and connected to the Abssolute server.";
    }
}
