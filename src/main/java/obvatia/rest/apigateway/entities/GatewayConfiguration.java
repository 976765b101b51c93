/*
 * Serializable holder for a single JWT public key string.
 */
package obvatia.rest.apigateway.entities;

import java.io.Serializable;

public class GatewayConfiguration implements Serializable {

    private String jwtPublicKey;

    public String getJwtPublicKey() {
        return jwtPublicKey;
    }

    public void setJwtPublicKey(String jwtPublicKey) {
        this.jwtPublicKey = jwtPublicKey;
    }
}
