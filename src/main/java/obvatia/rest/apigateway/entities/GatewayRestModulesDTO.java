/*
 * Serializable wrapper around a two-level string map. As the field name says, the outer key is per
 * plant, and each inner map holds license module values.
 */
package obvatia.rest.apigateway.entities;

import java.io.Serializable;
import java.util.Map;

public class GatewayRestModulesDTO implements Serializable {

    /**
     * Either level may be null or empty, since nothing here initialises or checks the maps.
     */
    private Map<String, Map<String, String>> licenseModuleValuesPerPlant;

    public Map<String, Map<String, String>> getLicenseModuleValuesPerPlant() {
        return licenseModuleValuesPerPlant;
    }

    public void setLicenseModuleValuesPerPlant(Map<String, Map<String, String>> licenseModuleValuesPerPlant) {
        this.licenseModuleValuesPerPlant = licenseModuleValuesPerPlant;
    }
}
