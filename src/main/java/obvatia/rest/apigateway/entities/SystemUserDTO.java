/*
 * Serializable bean describing a user by numeric id, user name, password and language id. Both ids
 * are primitive longs, so an unset instance reports 0 rather than null, while the string fields
 * stay null until set.
 */
package obvatia.rest.apigateway.entities;

import java.io.Serializable;

public class SystemUserDTO implements Serializable {

    private long id;

    private String userName;

    private String password;

    private long languageId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getLanguageId() {
        return languageId;
    }

    public void setLanguageId(long languageId) {
        this.languageId = languageId;
    }
}
