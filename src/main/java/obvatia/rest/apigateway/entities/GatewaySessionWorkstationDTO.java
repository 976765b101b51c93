/*
 * Serializable workstation record. SessionConfigurationController receives it from the server's
 * workstation route and stores it per user in SessionManager.
 */
package obvatia.rest.apigateway.entities;

import java.io.Serializable;

public class GatewaySessionWorkstationDTO implements Serializable {

    /**
     * The IDs are primitive longs, so any that are never set read as 0 rather than null.
     */
    private long id;

    private long businessUnitID;

    private long plantDepartmentID;

    /**
     * The nested plant may be null when not set.
     */
    private WorkstationPlantDTO plant;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getBusinessUnitID() {
        return businessUnitID;
    }

    public void setBusinessUnitID(long businessUnitID) {
        this.businessUnitID = businessUnitID;
    }

    public long getPlantDepartmentID() {
        return plantDepartmentID;
    }

    public void setPlantDepartmentID(long plantDepartmentID) {
        this.plantDepartmentID = plantDepartmentID;
    }

    public WorkstationPlantDTO getPlant() {
        return plant;
    }

    public void setPlant(WorkstationPlantDTO plant) {
        this.plant = plant;
    }
}
