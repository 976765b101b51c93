/*
 * Spring component that verifies signed JWTs against an RSA public key and reads the subject and
 * the userID claim. The key is fetched lazily from the backend configuration endpoint on first
 * use, decoded from Base64 X.509 form, and then kept for the component's lifetime.
 * getUsernameFromToken lets parse and signature errors propagate, while getUserIDFromToken turns
 * them into null.
 */
package obvatia.rest.apigateway.utils;

import obvatia.rest.apigateway.entities.GatewayConfiguration;
import obvatia.rest.apigateway.entities.RoutePath;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class GatewayJwtTokenUtil {

    public static final String USER_ID_CLAIM = "userID";

    private final RestTemplate restTemplate;
    private final ApplicationProperties applicationProperties;
    private volatile PublicKey publicKey;

    public GatewayJwtTokenUtil(RestTemplate restTemplate, ApplicationProperties applicationProperties) {
        this.restTemplate = restTemplate;
        this.applicationProperties = applicationProperties;
    }

    public String getUsernameFromToken(String token) {
        return getClaims(token).getSubject();
    }

    public Long getUserIDFromToken(String token) {
        try {
            // The claim is converted to Long; a missing claim also yields null, so callers cannot
            // tell an invalid token from one lacking userID.
            return getClaims(token).get(USER_ID_CLAIM, Long.class);
        } catch (JwtException | IllegalArgumentException e) {
            return null;
        }
    }

    private Claims getClaims(String token) {
        return Jwts.parser().verifyWith(getPublicKey()).build().parseSignedClaims(token).getPayload();
    }

    private PublicKey getPublicKey() {
        // Unsynchronized, so concurrent first calls may each fetch and decode; volatile makes the
        // stored key visible to every thread afterwards.
        if (publicKey == null) {
            GatewayConfiguration configuration = restTemplate.getForObject(
                    applicationProperties.getBaseURL() + RoutePath.CONFIGURATION, GatewayConfiguration.class);
            try {
                // publicKey is assigned only after decoding succeeds, so a failed fetch or bad key
                // leaves it null and the next call retries.
                publicKey = KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(configuration.getJwtPublicKey())));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("The ABSSolute server's JWT public key is not valid", e);
            }
        }
        return publicKey;
    }
}
