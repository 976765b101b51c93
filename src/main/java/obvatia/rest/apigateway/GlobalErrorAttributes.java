/*
 * Adds logging to the error attributes Spring WebFlux builds for failed requests. Each time an
 * error response is produced, it asks the default implementation for the attributes with the
 * exception message included, writes them to the log as one JSON string, and returns them
 * unchanged.
 */
package obvatia.rest.apigateway;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.webflux.error.DefaultErrorAttributes;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerRequest;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Component
public class GlobalErrorAttributes extends DefaultErrorAttributes {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public Map<String, Object> getErrorAttributes(ServerRequest request, ErrorAttributeOptions options) {
        // MESSAGE is added to whatever options the caller passed, so the message appears in both
        // the log line and the returned attributes.
        Map<String, Object> errorAttributes = super.getErrorAttributes(request,
                options.including(ErrorAttributeOptions.Include.MESSAGE));

        log.error("Error: {}", fromMapToJsonString(errorAttributes));
        return errorAttributes;
    }

    private String fromMapToJsonString(Map<String, Object> errorAttributes) {
        try {
            return new ObjectMapper().writeValueAsString(errorAttributes);
        } catch (JacksonException e) {
            log.error(e.getMessage());
        }
        // Reached only when serialization fails; returning an empty string means the error log
        // line above is still written.
        return "";
    }

}
