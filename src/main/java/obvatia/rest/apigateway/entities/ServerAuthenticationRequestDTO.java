/*
 * Serializable bean that adds an application name to the same username and password pair that
 * AuthenticationRequest holds. All three fields stay null until their setters run.
 */
package obvatia.rest.apigateway.entities;

import java.io.Serializable;

public class ServerAuthenticationRequestDTO implements Serializable {

    private String username;

    private String password;

    private String application;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }
}
