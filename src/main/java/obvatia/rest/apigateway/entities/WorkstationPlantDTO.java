/*
 * Serializable plant entry nested inside GatewaySessionWorkstationDTO. The numeric plantID reads 0
 * when never set, and code reads null.
 */
package obvatia.rest.apigateway.entities;

import java.io.Serializable;

public class WorkstationPlantDTO implements Serializable {

    private long plantID;

    private String code;

    public long getPlantID() {
        return plantID;
    }

    public void setPlantID(long plantID) {
        this.plantID = plantID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
