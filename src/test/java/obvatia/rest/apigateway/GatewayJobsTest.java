package obvatia.rest.apigateway;

import static obvatia.rest.apigateway.GatewayClient.json;
import static obvatia.rest.apigateway.GatewayClient.subject;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.rest.apigateway.services.CacheService;
import obvatia.rest.apigateway.services.cache.SessionManager;
import obvatia.rest.apigateway.utils.ABSHashEncryptionWithBase64;
import obvatia.rest.apigateway.utils.ApplicationProperties;

import abssolute.AbsServerStandIn;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The gateway's jobs, with the application on a random port and the ABSSolute server's stand-in on another. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "ABS_INSTANCE_ID=tests-instance-id-of-32-characters")
class GatewayJobsTest {

    private static AbsServerStandIn server;

    @LocalServerPort
    private int port;

    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    private CacheService cacheService;

    private GatewayClient gateway;

    @DynamicPropertySource
    static void serverProperties(DynamicPropertyRegistry registry) throws Exception {
        server = new AbsServerStandIn(0, null, null);
        // Passed as a supplier, so the port is read whenever Spring resolves the property.
        registry.add("abs.server.port", server::getPort);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void client() {
        // A fresh client for each test, built after the random port has been injected.
        gateway = new GatewayClient("http://localhost:" + port, null);
    }

    @Test
    void connectionCheckTellsWhetherTheServerAnswers() throws Exception {
        assertThat(gateway.send("GET", "/", null, null).body())
                .isEqualTo("Gateway up and connected to the Abssolute server.");

        int serverPort = applicationProperties.serverPort;
        // Takes a port that was free and closes it again when the try block ends, so nothing
        // listens there and the check must report the server unreachable.
        try (ServerSocket closed = new ServerSocket(0)) {
            applicationProperties.serverPort = closed.getLocalPort();
        }
        try {
            assertThat(gateway.send("GET", "/", null, null).body())
                    .isEqualTo("Error: Gateway connection to the Abssolute server not established.");
        } finally {
            // Puts the real port back, because applicationProperties is the shared bean every
            // later test uses.
            applicationProperties.serverPort = serverPort;
        }
    }

    @Test
    void logInAnswersTheServersTokensAndRefusesWrongCredentials() throws Exception {
        Map<?, ?> tokens = gateway.login("alice", "alice-secret");
        assertThat(subject((String) tokens.get("authToken"))).isEqualTo("alice");
        assertThat(subject((String) tokens.get("refreshToken"))).isEqualTo("alice");

        // One case has the wrong password for an existing user and the other an unknown user; both
        // must give the same 401 message.
        for (Map<String, String> credentials : List.of(Map.of("username", "alice", "password", "bob-secret"),
                Map.of("username", "nobody", "password", "alice-secret"))) {
            HttpResponse<String> refused = gateway.send("POST", "/authentication/authenticate", null, credentials);
            assertThat(refused.statusCode()).isEqualTo(401);
            assertThat(refused.body()).contains("The username or password provided is incorrect");
        }
    }

    @Test
    void refreshGivesANewPairForAValidRefreshTokenOnly() throws Exception {
        String refreshToken = (String) gateway.login("alice", "alice-secret").get("refreshToken");
        HttpResponse<String> refreshed = gateway.send("POST", "/authentication/refresh", null,
                Map.of("refreshToken", refreshToken));
        assertThat(refreshed.statusCode()).isEqualTo(200);
        assertThat(subject((String) json(refreshed).get("authToken"))).isEqualTo("alice");
        // The new refresh token must differ from the one sent, not merely be valid.
        assertThat((String) json(refreshed).get("refreshToken")).isNotEqualTo(refreshToken);

        // Refused inputs: a string that is no JWT, and a correctly signed token whose expiry lies
        // a minute in the past.
        for (String refused : List.of("not-a-token", server.token("alice", 1, Duration.ofMinutes(-1)))) {
            HttpResponse<String> response = gateway.send("POST", "/authentication/refresh", null,
                    Map.of("refreshToken", refused));
            assertThat(response.statusCode()).isEqualTo(401);
            assertThat(response.body()).contains("The refresh token provided is expired or invalid!");
        }
    }

    @Test
    void sessionConfigurationKeepsTheServersWorkstationForTheUser() throws Exception {
        String bearer = "Bearer " + gateway.login("alice", "alice-secret").get("authToken");
        HttpResponse<String> response = gateway.send("POST", "/sessionConfiguration", bearer,
                Map.of("workstationCode", "WS-02"));
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(json(response).get("message")).isEqualTo("OK");
        // The session is read under user id 1, the id this class also signs alice's tokens with;
        // the data file places WS-02 in plant P02.
        assertThat(SessionManager.getInstance().getSessionWorkstation(1).getPlant().getCode()).isEqualTo("P02");

        // A missing workstationCode gives 400, an unknown code gives 404, and a token that cannot
        // be parsed gives 401.
        assertThat(gateway.send("POST", "/sessionConfiguration", bearer, Map.of()).statusCode()).isEqualTo(400);
        assertThat(gateway.send("POST", "/sessionConfiguration", bearer, Map.of("workstationCode", "WS-99"))
                .statusCode()).isEqualTo(404);
        assertThat(gateway.send("POST", "/sessionConfiguration", "Bearer not-a-token",
                Map.of("workstationCode", "WS-01")).statusCode()).isEqualTo(401);
    }

    @Test
    void routedResourceReachesTheServerWithTheSessionHeader() throws Exception {
        String token = gateway.loginWithSession("alice", "alice-secret", "WS-01");
        // The client sends a session claiming sysUserID 2; the echo below shows sysUserID 1, so
        // the gateway forwards alice's stored session instead.
        String clientSession = Base64.getEncoder().encodeToString("{\"sysUserID\":2}".getBytes());
        HttpResponse<String> response = gateway.send("GET", "/scans/7?day=1", "Bearer " + token, null,
                "X-Abs-Session", clientSession);
        assertThat(response.statusCode()).isEqualTo(200);
        Map<?, ?> echo = json(response);
        assertThat(echo.get("path")).isEqualTo("/gateway/scans/7");
        assertThat(echo.get("query")).isEqualTo("day=1");
        assertThat(echo.get("session")).isEqualTo(Map.of("businessUnitID", 3, "languageID", 2, "workstationID", 11,
                "sysUserID", 1, "plantDepartmentID", 5));
    }

    @Test
    void routedResourceRefusesWithStatusAndMessage() throws Exception {
        String alice = "Bearer " + gateway.loginWithSession("alice", "alice-secret", "WS-01");
        String bob = "Bearer " + gateway.login("bob", "bob-secret").get("authToken");
        String expired = "Bearer " + server.token("alice", 1, Duration.ofMinutes(-1));
        String unlisted = "Bearer " + server.token("mallory", 99, Duration.ofMinutes(5));

        assertRefused("GET", "/scans/7", null, 401, "Missing authorization information");
        assertRefused("GET", "/scans/7", alice.replace("Bearer", "Token"), 401, "Incorrect authorization structure");
        assertRefused("GET", "/scans/7", expired, 401, "JWT Token has expired");
        assertRefused("GET", "/scans/7", unlisted, 401, "Invalid user");
        // bob is logged in but never posted a session configuration.
        assertRefused("GET", "/scans/7", bob, 403, "Session configuration is missing!");
        assertRefused("GET", "/customers", alice, 403, "Unauthorized, module is missing");
        // The same path passes with GET above, so this refusal comes from alice's rights for the
        // DELETE method.
        assertRefused("DELETE", "/scans/7", alice, 403, "Unauthorized, user has no access");
    }

    private void assertRefused(String method, String path, String authorization, int status, String message)
            throws Exception {
        HttpResponse<String> response = gateway.send(method, path, authorization, null);
        assertThat(response.statusCode()).isEqualTo(status);
        assertThat(json(response).get("message")).isEqualTo(message);
    }

    @Test
    void refreshCacheMakesTheGatewaySeeTheServersNewUsers(@Autowired ABSHashEncryptionWithBase64 hash)
            throws Exception {
        gateway.login("alice", "alice-secret");
        Map<String, Object> carol = Map.of("id", 3, "userName", "carol", "languageId", 1,
                "password", hash.getEncryptedPassword("carol-secret", 3), "rights", Map.of("scans", List.of(1, 0, 0, 0)));
        server.getUsers().add(carol);
        try {
            // The 401 before refreshCache shows that the gateway answers from its cached users,
            // not from the server on each login.
            assertThat(gateway.send("POST", "/authentication/authenticate", null,
                    Map.of("username", "carol", "password", "carol-secret")).statusCode()).isEqualTo(401);
            cacheService.refreshCache();
            gateway.login("carol", "carol-secret");
        } finally {
            // Removes carol and refreshes again, so the cache matches the data file for the other
            // tests.
            server.getUsers().remove(carol);
            cacheService.refreshCache();
        }
    }
}
