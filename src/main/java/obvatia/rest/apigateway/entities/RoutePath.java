/*
 * Non-instantiable holder of URL path constants and two helpers that build routes from them. The
 * controllers append AUTHENTICATE, REFRESH_TOKEN, SESSION_WORKSTATION and TEST directly to the
 * server base URL.
 */
package obvatia.rest.apigateway.entities;

public final class RoutePath {
    private RoutePath() {
    }

    /**
     * Private, so the catch-all suffix is only reachable through getAllPathsRoute.
     */
    private final static String ALL_PATHS = "/**";

    public static final String SERVER_PATH = "/gateway";

    public final static String CUSTOMERS = "/customers";
    public final static String DELIVERYPOINTS = "/deliveryPoints";
    public final static String ROUTECONTROLS = "/routeControls";

    /**
     * Joined by plain concatenation, so a base URL ending in /api becomes
     * /api/authentication/authenticate. A trailing slash on the base would produce a double slash.
     */
    public static final String AUTHENTICATE = "/authentication/authenticate";

    public static final String REFRESH_TOKEN = "/authentication/refresh";

    /**
     * These routes already start with /gateway. Passing them through getServerRoute would give
     * /gateway/gateway/modules.
     */
    public static final String MODULES = "/gateway/modules";

    public static final String CONFIGURATION = "/gateway/configuration";

    public static final String USERS = "/gateway/systemUsers/gatewayUsers";

    public static final String SESSION_WORKSTATION = "/gateway/workstation";

    public static final String TEST = "/monitoring/webServerStatus";

    public final static String WEARERS = "/wearers";

    public final static String DEPARTMENTS = "/departments";

    public final static  String DISTRIBUTION_POINTS = "/distributionPoints";

    public static final String COST_CENTERS = "/costCenters";

    public final static String LOCKERS = "/lockers";

    public final static String GARMENTS = "/garments";

    public final static String AUTOMATED_ROUTE_DOCUMENTS = "/automatedRouteDocuments";

    public final static String PURCHASE_ORDERS = "/purchaseOrders";

    public final static String SALES_NOTES = "/salesNotes";

    public final static String CREDIT_CARD_PORTALS = "/creditCardPortals";

    public final static String FULL_PAYMENTS_ON_DELIVERY = "/fullPaymentsOnDelivery";

    public final static String SYSTEM_USERS = "/systemUsers";

    public final static String USER_GROUPS = "/userGroups";

    public final static String EMPLOYEES = "/employees";

    public final static String DISTRICTS = "/districts";

    public final static String PLANTS = "/plants";

    public final static String PRODUCTS = "/products";

    public final static String TURNOVER_GROUPS = "/turnoverGroups";

    public final static String SIZES = "/sizes";

    public final static String FINISHING_METHODS = "/finishingMethods";

    public final static String ROUTE_STOPS = "/routeStops";

    public final static String CONTACTS = "/contacts";

    public final static String SURVEYS = "/surveys";

    public final static String NONBUSINESSDAYS = "/nonBusinessDays";

    public final static String PRODUCT_LISTS_PER_CUSTOMER = "/productListsPerCustomer";

    public final static String GENERAL_PRICE_LISTS = "/generalPriceLists";

    public  final static String PRICE_LISTS_PER_CUSTOMER = "/priceListsPerCustomer";

    public final static String CUSTOMER_SPECIAL_CHARGE = "/customerSpecialCharges";

    public final static String INWATEC = "/inwatec";

    public final static String SCANS = "/scans";

    public final static String STOCKROOMS = "/stockrooms";

    public final static String PRICE_APPROVAL = "/priceApproval";

    public final static String START_MY_DAY = "/startMyDay";

    public final static String PACKINGNOTES = "/packingNotes";

    public final static String DELIVERYVARIATION = "/deliveryVariations";

    public final static String FLEX_FIELD_TEMPLATES = "/flexFieldTemplates";

    public final static String FLEX_FIELD_DATA = "/flexFieldData";

    public final static String PRINT_REPORT = "/printReport";

    public final static String CONTRACTSPERCUSTOMER = "/contractsPerCustomer";

    /**
     * Plain prefixing: getServerRoute(CUSTOMERS) gives /gateway/customers. A null argument yields
     * /gatewaynull, not an exception.
     */
    public static String getServerRoute(String originalRoute) {
        return RoutePath.SERVER_PATH + originalRoute;
    }

    public static String getAllPathsRoute(String originalRoute) {
        return originalRoute + RoutePath.ALL_PATHS;
    }
}
