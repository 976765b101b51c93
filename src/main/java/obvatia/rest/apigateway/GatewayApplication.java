/*
 * Boots the gateway and builds its route table. main first checks the ABS_INSTANCE_ID environment
 * variable and throws before Spring starts if it is absent or shorter than 32 characters; only
 * then does it start the context with the banner switched off. Once the context is running, Spring
 * calls myRoutes, which gives each resource prefix two routes: one for the bare path and one for
 * the pattern RoutePath.getAllPathsRoute yields. Every route is built by linkRoute, so all of them
 * share the same rewrite rule and the same backend base URL from ApplicationProperties. Caching
 * and scheduling are switched on for the whole context.
 */
package obvatia.rest.apigateway;

import obvatia.rest.apigateway.entities.RoutePath;
import obvatia.rest.apigateway.utils.ApplicationProperties;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.route.builder.Buildable;
import org.springframework.cloud.gateway.route.builder.PredicateSpec;
import org.springframework.cloud.gateway.route.builder.RouteLocatorBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableCaching
@EnableScheduling
public class GatewayApplication {

    /**
     * Lower bound checked in validateEncryptionKey: a value of 31 characters fails, and 32 or more
     * passes. The error text below repeats this number, so both must change together.
     */
    private static final int ENCRYPTION_KEY_MIN_LENGTH = 32;

    /**
     * Each message is written to the log and also used as the exception text, so a failed start
     * shows the same reason in both places.
     */
    private static final String ERR_ENCRYPTION_KEY_MISSING = "Environment variable ABS_INSTANCE_ID is missing!";
    private static final String ERR_ENCRYPTION_TOO_SHORT = "Environment variable ABS_INSTANCE_ID should have at least 32 characters!";
    /**
     * Static because validateEncryptionKey uses it from main, before any instance of this class
     * exists.
     */
    private static final Logger logger = LoggerFactory.getLogger(GatewayApplication.class);

    /**
     * Injected by Spring through the constructor; linkRoute reads its base URL for every route, so
     * all routes point at the same backend.
     */
    private final ApplicationProperties applicationProperties;

    public GatewayApplication(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    /**
     * Validation runs before SpringApplication is created, so a bad key stops the process before
     * the web server starts or any bean is created; the IllegalArgumentException propagates out of
     * main.
     */
    public static void main(String[] args) {
        validateEncryptionKey();
        SpringApplication app = new SpringApplication(GatewayApplication.class);
        app.setBannerMode(Banner.Mode.OFF);
        app.run(args);
    }

    /**
     * Reads the variable straight from the process environment, since no Spring context exists
     * yet. Null means the variable is unset. An empty or short value passes the null check and is
     * then rejected by the length check; for example, length 10 is less than 32.
     */
    private static void validateEncryptionKey() {
        var encryptionKey = System.getenv("ABS_INSTANCE_ID");
        if (encryptionKey == null) {
            logger.error(ERR_ENCRYPTION_KEY_MISSING);
            throw new IllegalArgumentException(ERR_ENCRYPTION_KEY_MISSING);
        }
        if (encryptionKey.length() < ENCRYPTION_KEY_MIN_LENGTH) {
            logger.error(ERR_ENCRYPTION_TOO_SHORT);
            throw new IllegalArgumentException(ERR_ENCRYPTION_TOO_SHORT);
        }
    }

    /**
     * Registered as a bean so the gateway loads these routes at startup. Each resource gets two
     * routes with distinct ids: one matching the exact prefix, such as /customers, and one
     * matching the pattern RoutePath.getAllPathsRoute returns for that prefix. Route ids must stay
     * unique, and adding a resource means adding both lines. Every entry goes through linkRoute,
     * so all of them share its rewrite and destination.
     */
    @Bean
    public RouteLocator myRoutes(RouteLocatorBuilder builder) {
        // Routes are added in the order written, and build() turns the accumulated entries into
        // the single RouteLocator returned to Spring.
        return builder.routes()

                // customers
                .route("customersPathRouteId", linkRoute("/customers"))
                .route("customersAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/customers")))

                // delivery points
                .route("deliveryPointsPathRouteId", linkRoute("/deliveryPoints"))
                .route("deliveryPointsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/deliveryPoints")))

                // Route Control
                .route("routecontrolsPathRouteId", linkRoute("/routeControls"))
                .route("routecontrolsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/routeControls")))

                // wearers
                .route("wearersPathRouteId", linkRoute("/wearers"))
                .route("wearersAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/wearers")))

                // departments
                .route("departmentsPathRouteId", linkRoute("/departments"))
                .route("departmentsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/departments")))

                // distributionPoints
                .route("distributionPointsPathRouteId", linkRoute("/distributionPoints"))
                .route("distributionPointsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/distributionPoints")))

                // costCenters
                .route("costCentersPathRouteId", linkRoute("/costCenters"))
                .route("costCentersAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/costCenters")))

                // lockers
                .route("lockersPathRouteId", linkRoute("/lockers"))
                .route("lockersAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/lockers")))

                // garments
                .route("garmentsPathRouteId", linkRoute("/garments"))
                .route("garmentsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/garments")))

                // automatedRouteDocuments
                .route("automatedRouteDocumentsRouteId", linkRoute("/automatedRouteDocuments"))
                .route("automatedRouteDocumentsAllPathsRouteId",
                        linkRoute(RoutePath.getAllPathsRoute("/automatedRouteDocuments")))

                // purchase orders
                .route("purchaseOrdersPathRouteId", linkRoute("/purchaseOrders"))
                .route("purchaseOrdersAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/purchaseOrders")))

                // sales notes
                .route("salesNotesPathRouteId", linkRoute("/salesNotes"))
                .route("salesNotesAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/salesNotes")))

                // credit card portals
                .route("creditCardPortalsPathRouteId", linkRoute("/creditCardPortals"))
                .route("creditCardPortalsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/creditCardPortals")))

                // fully payments on delivery
                .route("fullPaymentsOnDeliveryPathRouteId", linkRoute("/fullPaymentsOnDelivery"))
                .route("fullPaymentsOnDeliveryAllPathsRouteId",
                        linkRoute(RoutePath.getAllPathsRoute("/fullPaymentsOnDelivery")))

                // systemUsers
                .route("systemUserPathRouteId", linkRoute("/systemUsers"))
                .route("systemUserAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/systemUsers")))

                // userGroups
                .route("userGroupPathRouteId", linkRoute("/userGroups"))
                .route("userGroupAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/userGroups")))

                // employees
                .route("employeesPathRouteId", linkRoute("/employees"))
                .route("employeesAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/employees")))

                // districts
                .route("districtsPathRouteId", linkRoute("/districts"))
                .route("districtsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/districts")))

                // plants
                .route("plantsPathRouteId", linkRoute("/plants"))
                .route("plantsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/plants")))

                // products
                .route("productsPathRouteId", linkRoute("/products"))
                .route("productsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/products")))

                // turnover groups
                .route("turnoverGroupsPathRouteId", linkRoute("/turnoverGroups"))
                .route("turnoverGroupsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/turnoverGroups")))

                // sizes
                .route("sizesPathRouteId", linkRoute("/sizes"))
                .route("sizesAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/sizes")))

                // finishingMethods
                .route("finishingMethodsPathRouteId", linkRoute("/finishingMethods"))
                .route("finishingMethodsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/finishingMethods")))

                // contacts
                .route("contactsPathRouteId", linkRoute("/contacts"))
                .route("contactsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/contacts")))

                // surveys
                .route("surveysPathRouteId", linkRoute("/surveys"))
                .route("surveysAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/surveys")))

                // nonBusinessDays
                .route("nonBusinessDaysPathRouteId", linkRoute("/nonBusinessDays"))
                .route("nonBusinessDaysAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/nonBusinessDays")))

                // routeStops
                .route("routeStopsPathRouteId", linkRoute("/routeStops"))
                .route("routeStopsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/routeStops")))

                // productListsPerCustomer
                .route("productListsPerCustomerPathRouteId", linkRoute("/productListsPerCustomer"))
                .route("productListsPerCustomerAllPathsRouteId",
                        linkRoute(RoutePath.getAllPathsRoute("/productListsPerCustomer")))

                // generalPriceLists
                .route("generalPriceListsPathRouteId", linkRoute("/generalPriceLists"))
                .route("generalPriceListsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/generalPriceLists")))

                // priceListsPerCustomer
                .route("priceListsPerCustomerPathRouteId", linkRoute("/priceListsPerCustomer"))
                .route("priceListsPerCustomerAllPathsRouteId",
                        linkRoute(RoutePath.getAllPathsRoute("/priceListsPerCustomer")))

                // customerSpecialCharges
                .route("customerSpecialChargePathRouteId", linkRoute("/customerSpecialCharges"))
                .route("customerSpecialChargeAllPathsRouteId",
                        linkRoute(RoutePath.getAllPathsRoute("/customerSpecialCharges")))

                // inwatec
                .route("inwatecPathRouteId", linkRoute("/inwatec"))
                .route("inwatecAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/inwatec")))

                // scans
                .route("scansPathRouteId", linkRoute("/scans"))
                .route("scansAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/scans")))

                // stockrooms
                .route("stockroomsPathRouteId", linkRoute("/stockrooms"))
                .route("stockroomsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/stockrooms")))

                // priceApproval
                .route("priceApprovalPathRouteId", linkRoute("/priceApproval"))
                .route("priceApprovalAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/priceApproval")))

                // start my day
                .route("startMyDayPathRouteId", linkRoute("/startMyDay"))
                .route("startMyDayAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/startMyDay")))

                // flexFieldTemplates
                .route("flexFieldTemplatePathRouteId", linkRoute("/flexFieldTemplates"))
                .route("flexFieldTemplateAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/flexFieldTemplates")))

                // flexFieldData
                .route("flexFieldDataPathRouteId", linkRoute("/flexFieldData"))
                .route("flexFieldDataAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/flexFieldData")))

                // print report
                .route("printReportPathRouteId", linkRoute("/printReport"))
                .route("printReportAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/printReport")))

                // packingNotes
                .route("packingNotesPathRouteId", linkRoute("/packingNotes"))
                .route("packingNotesAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/packingNotes")))

                // deliveryVariations
                .route("deliveryVariationPathRouteId", linkRoute("/deliveryVariations"))
                .route("deliveryVariationAllPathRouteId", linkRoute(RoutePath.getAllPathsRoute("/deliveryVariations")))

                // contractsPerCustomer
                .route("contractsPerCustomerPathRouteId", linkRoute("/contractsPerCustomer"))
                .route("contractsPerCustomerAllPathsRouteId",
                        linkRoute(RoutePath.getAllPathsRoute("/contractsPerCustomer")))
                .build();

    }

    /**
     * Builds one route definition from a gateway path pattern. The same string is used three ways:
     * as the path predicate, as the source regex of the rewrite, and, through
     * RoutePath.getServerRoute, as the rewrite target. The request is then sent to the base URL
     * from applicationProperties.
     */
    private Function<PredicateSpec, Buildable<Route>> linkRoute(String originalRoute) {
        // In the rewrite, ** becomes the named group (?<segment>.*) and ** in the server route
        // becomes ${segment}, so whatever the wildcard matched is carried into the new path. For a
        // plain prefix such as /customers there is no **, so replace changes nothing, the regex is
        // the literal path, and the target is whatever getServerRoute returns for it. getBaseURL
        // is read once, when myRoutes applies this function while building the routes.
        return p -> p.path(originalRoute)
                .filters(f -> f.rewritePath(originalRoute.replace("**", "(?<segment>.*)"),
                        RoutePath.getServerRoute(originalRoute).replace("**", "${segment}")))
                .uri(applicationProperties.getBaseURL());
    }
}
