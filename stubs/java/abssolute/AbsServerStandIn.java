/*
 * Stand-in for the ABSSolute server, which can't be had here. It answers only what the gateway calls, computing each
 * answer from stubs/abssolute-data.json and the request: users and their rights, workstations, RS256 tokens signed
 * with a key pair made at start, and an echo of every routed /gateway/... call. It grants no licensed module.
 * Start: mvn -q test-compile exec:java [-Dexec.args="PORT [PKCS12-KEY-STORE PASSWORD]"]
 */
package abssolute;

import obvatia.rest.apigateway.utils.ABSHashEncryptionWithBase64;
import obvatia.rest.apigateway.utils.GatewayJwtTokenUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import tools.jackson.databind.json.JsonMapper;

public class AbsServerStandIn {

    private static final JsonMapper JSON = JsonMapper.builder().build();
    private static final Duration AUTH_TOKEN_LIFETIME = Duration.ofMinutes(15);
    private static final Duration REFRESH_TOKEN_LIFETIME = Duration.ofHours(8);

    private final KeyPair keyPair = Jwts.SIG.RS256.keyPair().build();
    private final List<Map<String, Object>> users = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> workstations;
    private final HttpServer server;

    @SuppressWarnings("unchecked")
    public AbsServerStandIn(int port, Path keyStore, String keyStorePassword) throws Exception {
        Map<String, Object> data = JSON.readValue(Path.of("stubs", "abssolute-data.json").toFile(), Map.class);
        users.addAll((List<Map<String, Object>>) data.get("users"));
        workstations = (List<Map<String, Object>>) data.get("workstations");
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        if (keyStore == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore)) {
                store.load(in, keyStorePassword.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, keyStorePassword.toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        AbsServerStandIn standIn = args.length > 2
                ? new AbsServerStandIn(port, Path.of(args[1]), args[2]) : new AbsServerStandIn(port, null, null);
        System.out.println("ABSSolute server stand-in listening on port " + standIn.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The users of the data file; a change is what the server's users endpoint answers from then on. */
    public List<Map<String, Object>> getUsers() {
        return users;
    }

    /** A token signed as the server signs its own, with any lifetime (a negative one gives an expired token). */
    public String token(String userName, long userId, Duration lifetime) {
        long now = System.currentTimeMillis();
        return Jwts.builder().id(UUID.randomUUID().toString()).subject(userName)
                .claim(GatewayJwtTokenUtil.USER_ID_CLAIM, userId).issuedAt(new Date(now))
                .expiration(new Date(now + lifetime.toMillis())).signWith(keyPair.getPrivate(), Jwts.SIG.RS256)
                .compact();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("GET".equals(method) && "/monitoring/webServerStatus".equals(path)) {
                send(exchange, 200, Map.of("status", "running"));
            } else if ("GET".equals(method) && "/gateway/configuration".equals(path)) {
                send(exchange, 200, Map.of("jwtPublicKey",
                        Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded())));
            } else if ("GET".equals(method) && "/gateway/systemUsers/gatewayUsers".equals(path)) {
                send(exchange, 200, resourceUsers());
            } else if ("GET".equals(method) && "/gateway/modules".equals(path)) {
                send(exchange, 200, Map.of("licenseModuleValuesPerPlant", Map.of()));
            } else if ("GET".equals(method) && "/gateway/workstation".equals(path)) {
                workstation(exchange);
            } else if ("POST".equals(method) && "/authentication/authenticate".equals(path)) {
                authenticate(exchange);
            } else if ("GET".equals(method) && "/authentication/refresh".equals(path)) {
                refresh(exchange);
            } else if (path.startsWith("/gateway/")) {
                echo(exchange);
            } else {
                send(exchange, 404, Map.of("error", "Not found: " + path));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> resourceUsers() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> user : users) {
            Map<String, Object> systemUser = new LinkedHashMap<>(user);
            Map<String, List<Integer>> rights = (Map<String, List<Integer>>) systemUser.remove("rights");
            rights.forEach((resource, allow) -> rows.add(Map.of("restSystemUser", systemUser,
                    "restResource", Map.of("resourceName", resource), "allowRetrieve", allow.get(0),
                    "allowCreate", allow.get(1), "allowUpdate", allow.get(2), "allowDelete", allow.get(3))));
        }
        return rows;
    }

    private void workstation(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || verify(authorization.replace("Bearer ", "")) == null) {
            send(exchange, 401, Map.of("error", "Invalid token"));
            return;
        }
        String code = exchange.getRequestURI().getQuery().replace("workstationCode=", "");
        Map<String, Object> workstation = workstations.stream().filter(w -> code.equals(w.get("code")))
                .findFirst().orElse(null);
        if (workstation == null) {
            exchange.sendResponseHeaders(200, -1);
        } else {
            send(exchange, 200, workstation);
        }
    }

    private void authenticate(HttpExchange exchange) throws IOException {
        Map<?, ?> request = JSON.readValue(exchange.getRequestBody(), Map.class);
        Map<String, Object> user = users.stream().filter(u -> u.get("userName").equals(request.get("username")))
                .findFirst().orElse(null);
        long userId = user == null ? 0 : ((Number) user.get("id")).longValue();
        if (user == null || !new ABSHashEncryptionWithBase64()
                .getEncryptedPassword(String.valueOf(request.get("password")), userId).equals(user.get("password"))) {
            send(exchange, 401, Map.of("error", "Wrong user name or password"));
            return;
        }
        String authToken = setTokenCookies(exchange, (String) user.get("userName"), userId);
        send(exchange, 200, Map.of("authToken", authToken));
    }

    private void refresh(HttpExchange exchange) throws IOException {
        Map<String, String> cookies = new LinkedHashMap<>();
        for (String cookie : exchange.getRequestHeaders().getFirst("Cookie").split(";")) {
            HttpCookie.parse(cookie.trim()).forEach(c -> cookies.put(c.getName(), c.getValue()));
        }
        Claims claims = verify(cookies.getOrDefault("refreshTokenValue", ""));
        if (claims == null || !claims.getSubject().equals(cookies.get("userName"))) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        setTokenCookies(exchange, claims.getSubject(), claims.get(GatewayJwtTokenUtil.USER_ID_CLAIM, Long.class));
        exchange.sendResponseHeaders(200, -1);
    }

    private String setTokenCookies(HttpExchange exchange, String userName, long userId) {
        String authToken = token(userName, userId, AUTH_TOKEN_LIFETIME);
        exchange.getResponseHeaders().add("Set-Cookie", "authTokenValue=" + authToken + "; Path=/; HttpOnly");
        exchange.getResponseHeaders().add("Set-Cookie", "refreshTokenValue="
                + token(userName, userId, REFRESH_TOKEN_LIFETIME) + "; Path=/; HttpOnly");
        return authToken;
    }

    private Claims verify(String token) {
        try {
            return Jwts.parser().verifyWith(keyPair.getPublic()).build().parseSignedClaims(token).getPayload();
        } catch (JwtException | IllegalArgumentException e) {
            return null;
        }
    }

    private void echo(HttpExchange exchange) throws IOException {
        Map<String, Object> echo = new LinkedHashMap<>();
        echo.put("method", exchange.getRequestMethod());
        echo.put("path", exchange.getRequestURI().getPath());
        echo.put("query", exchange.getRequestURI().getQuery());
        echo.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String session = exchange.getRequestHeaders().getFirst("X-Abs-Session");
        echo.put("session", session == null || session.isEmpty() ? null
                : JSON.readValue(Base64.getDecoder().decode(session), Map.class));
        send(exchange, 200, echo);
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
