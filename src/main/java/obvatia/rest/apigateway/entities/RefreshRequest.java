/*
 * Serializable bean holding one refresh token string, null until set, which
 * CookieInterceptor.buildCookieHeader reads.
 */
package obvatia.rest.apigateway.entities;

import java.io.Serializable;

public class RefreshRequest implements Serializable {

    private String refreshToken;

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
