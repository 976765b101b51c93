/*
 * Wraps one java.net.http client aimed at a gateway base URL, so tests can send JSON requests and
 * read JSON answers. login and loginWithSession chain send calls and assert a 200 at each step.
 * The shared JsonMapper writes request bodies and reads both response bodies and JWT payloads.
 */
package obvatia.rest.apigateway;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.SSLContext;

import tools.jackson.databind.json.JsonMapper;

/** Sends the tests' requests to a running gateway, over HTTP or HTTPS, and reads its JSON answers. */
final class GatewayClient {

    static final JsonMapper JSON = JsonMapper.builder().build();

    private final HttpClient http;
    private final String baseUrl;

    GatewayClient(String baseUrl, SSLContext sslContext) {
        HttpClient.Builder builder = HttpClient.newBuilder();
        // A null SSL context keeps the JDK's default trust, which is enough for plain HTTP. A
        // given context lets HTTPS tests trust a self-signed certificate.
        this.http = (sslContext == null ? builder : builder.sslContext(sslContext)).build();
        this.baseUrl = baseUrl;
    }

    HttpResponse<String> send(String method, String path, String authorization, Object body, String... headers)
            throws Exception {
        // The path is appended as it stands, so it must start with a slash and carry any query
        // string. A null body sends no body at all, not the JSON null.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path)).method(method, body == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        if (headers.length > 0) {
            // headers holds name and value in turn, e.g. "X-Abs-Session" followed by its value;
            // HttpRequest.Builder.headers rejects an odd count.
            request.headers(headers);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static Map<?, ?> json(HttpResponse<String> response) {
        return JSON.readValue(response.body(), Map.class);
    }

    /** Logs the user in and returns the gateway's answer: authToken and refreshToken. */
    Map<?, ?> login(String username, String password) throws Exception {
        HttpResponse<String> response = send("POST", "/authentication/authenticate", null,
                Map.of("username", username, "password", password));
        assertThat(response.statusCode()).isEqualTo(200);
        return json(response);
    }

    /** Logs the user in, keeps the workstation for the session and returns the auth token. */
    String loginWithSession(String username, String password, String workstationCode) throws Exception {
        String token = (String) login(username, password).get("authToken");
        assertThat(send("POST", "/sessionConfiguration", "Bearer " + token, Map.of("workstationCode", workstationCode))
                .statusCode()).isEqualTo(200);
        return token;
    }

    static String subject(String jwt) {
        // Reads the sub claim from the payload, the second dot-separated part of the JWT, without
        // checking the signature.
        return (String) JSON.readValue(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), Map.class).get("sub");
    }
}
