/*
 * Serializable bean pairing an auth token with a refresh token. The empty constructor leaves both
 * null for setter-based filling, while the two-argument one sets both at once.
 */
package obvatia.rest.apigateway.entities;

import java.io.Serializable;

public class AuthenticationResponse implements Serializable {

    private String authToken;

    private String refreshToken;

    public AuthenticationResponse() {
    }

    /**
     * Order is auth token then refresh token; both are String, so swapped arguments still compile.
     */
    public AuthenticationResponse(String authToken, String refreshToken) {
        this.authToken = authToken;
        this.refreshToken = refreshToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
