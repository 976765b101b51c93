/*
 * Holds string constants that name REST resources, plus one mutable resourceName per instance.
 * RestResourceUser links a user to one of these instances.
 */
package obvatia.rest.apigateway.entities;

public class RestResource {

    /**
     * The values are bare names without a leading slash, unlike the paths in RoutePath. Compare
     * like with like when matching them.
     */
    public static final String CUSTOMERS_RESOURCE = "customers";

    public static final String ROUTECONTROLS_RESOURCE = "routeControls";

    public static final String DELIVERYPOINTS_RESOURCE = "deliveryPoints";

    public static final String STOPS_RESOURCE = "stops";

    public static final String WEARERS_RESOURCE = "wearers";

    public static final String DEPARTMENTS_RESOURCE = "departments";

    public static final String DISTRIBUTION_POINTS_RESOURCE = "distributionPoints";

    public static final String COST_CENTERS_RESOURCE = "costcenters";

    public static final String LOCKERS_RESOURCE = "lockers";

    public static final String GARMENTS_RESOURCE = "garments";

    public static final String AUTOMATEDROUTEDOCUMENTS_RESOURCE = "automatedRouteDocuments";

    public static final String PURCHASE_ORDERS_RESOURCE = "purchaseOrders";

    public static final String SALES_NOTES_RESOURCE = "salesNotes";

    public static final String CREDIT_CARD_PORTAL_RESOURCE = "creditCardPortals";

    public static final String FULL_PAYMENT_ON_DELIVERY_RESOURCE = "fullPaymentsOnDelivery";

    public static final String SYSTEM_USERS_RESOURCE = "systemUsers";

    public static final String USER_GROUPS_RESOURCE = "userGroups";

    public static final String EMPLOYEES_RESOURCE = "employees";

    /**
     * Some constants, such as this one, PLANTS, INWATEC and SCANS, drop the _RESOURCE suffix but
     * hold values of the same bare form.
     */
    public static final String DISTRICTS = "districts";

    public static final String PLANTS = "plants";

    public static final String PRODUCTS_RESOURCE = "products";

    public static final String TURNOVER_GROUPS_RESOURCE = "turnoverGroups";

    public static final String SIZES_RESOURCE = "sizes";

    public static final String FINISHING_METHODS_RESOURCE = "finishingMethods";

    public static final String CONTACTS_RESOURCE = "contacts";

    public static final String SURVEYS_RESOURCE = "surveys";

    public static final String NON_BUSINESS_DAYS_RESOURCE = "nonBusinessDays";

    public static final String PRODUCT_LISTS_PER_CUSTOMER_RESOURCE = "productListsPerCustomer";

    public static final String GENERAL_PRICE_LIST_RESOURCE = "generalPriceLists";

    public static final String PRICE_LIST_PER_CUSTOMER = "priceListsPerCustomer";

    public static final String CUSTOMER_SPECIAL_CHARGE = "customerSpecialCharges";

    public static final String INWATEC = "inwatec";

    public static final String SCANS = "scans";

    public static final String STOCKROOMS = "stockrooms";

    public static final String PRICE_APPROVAL = "priceApproval";

    public static final String START_MY_DAY = "startMyDay";

    public static final String FLEX_FIELD_TEMPLATES_RESOURCE = "flexFieldTemplates";

    public static final String FLEX_FIELD_DATA_RESOURCE = "flexFieldData";

    public static final String PRINT_REPORT_RESOURCE = "printReport";

    public static final String ROUTESTOPS_RESOURCE = "routeStops";

    public static final String PACKINGNOTE_RESOURCE = "packingNotes";

    public static final String CONTRACTS_PER_CUSTOMER_RESOURCE = "contractsPerCustomer";

    public static final String DELIVERYVARIATION_RESOURCE = "deliveryVariations";

    /**
     * Starts as null until set. Any comparison with the constants above is case-sensitive if it
     * uses String equality.
     */
    private String resourceName;

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }
}
