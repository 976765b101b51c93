/*
 * Request body for the session configuration endpoint. A null workstationCode is rejected there
 * with 400, but an empty string is passed on to the server.
 */
package obvatia.rest.apigateway.entities;

import java.io.Serializable;

public class WorkstationRequest implements Serializable {

    private String workstationCode;

    public String getWorkstationCode() {
        return workstationCode;
    }

    public void setWorkstationCode(String workstationCode) {
        this.workstationCode = workstationCode;
    }
}
