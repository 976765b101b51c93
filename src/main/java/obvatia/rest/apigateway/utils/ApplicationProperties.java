/*
 * Spring component holding backend server settings from abs.server.* properties and building the
 * base URL from them.
 */
package obvatia.rest.apigateway.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ApplicationProperties {

    @Value("${abs.server.host}")
    public String serverHost;

    @Value("${abs.server.port}")
    public int serverPort;

    @Value("${abs.server.ssl.enabled:false}")
    public boolean uriSslEnabled;

    @Value("${abs.server.ssl.timeout:30}")
    public String serverSslTimeout;

    public String getBaseURL() {
        return (uriSslEnabled ? "https" : "http") + "://" + serverHost + ":" + serverPort;
    }
}
