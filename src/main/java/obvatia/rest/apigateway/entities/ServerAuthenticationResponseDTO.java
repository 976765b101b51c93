/*
 * Serializable bean holding only an auth token string, unlike AuthenticationResponse, which also
 * carries a refresh token.
 */
package obvatia.rest.apigateway.entities;

import java.io.Serializable;

public class ServerAuthenticationResponseDTO implements Serializable {

    private String authToken;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
