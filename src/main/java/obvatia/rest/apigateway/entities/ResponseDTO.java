/*
 * Serializable bean wrapping one message string; the empty constructor leaves it null, the other
 * stores the given value directly.
 */
package obvatia.rest.apigateway.entities;

import java.io.Serializable;

public class ResponseDTO implements Serializable {

    private String message;

    public ResponseDTO() {
    }

    public ResponseDTO(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
