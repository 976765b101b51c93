/*
 * Decides whether a gateway request may go ahead, and throws ResponseStatusException with 401 or
 * 403 when it may not. validateToken reads the Bearer token and checks that its user name is among
 * the cached users. It then requires a session workstation for that user, checks that the
 * workstation's plant is licensed for the module behind the request path, and checks that the user
 * holds the resource right that matches the HTTP method. hasModule and hasAccess each cut the path
 * to its first segment with calculatePath and map it through their own switch table, so a segment
 * listed in only one table keeps an empty name in the other.
 */
package obvatia.rest.apigateway.services;

import obvatia.rest.apigateway.entities.RestModules;
import obvatia.rest.apigateway.entities.SystemUserDTO;
import obvatia.rest.apigateway.entities.UserAccess;
import obvatia.rest.apigateway.services.cache.ModuleCacheService;
import obvatia.rest.apigateway.services.cache.SessionManager;
import obvatia.rest.apigateway.utils.GatewayJwtTokenUtil;

import io.jsonwebtoken.ExpiredJwtException;

import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

@Service
public class AuthenticationService {

    private final ModuleCacheService moduleService;
    private final GatewayJwtTokenUtil jwtTokenUtil;
    private final UserService usersService;

    public AuthenticationService(ModuleCacheService moduleService, GatewayJwtTokenUtil jwtTokenUtil, UserService usersService) {
        this.moduleService = moduleService;
        this.jwtTokenUtil = jwtTokenUtil;
        this.usersService = usersService;
    }

    /**
     * Has no return value: every rejection ends in a ResponseStatusException, so a caller takes a
     * normal return as permission to continue.
     */
    public void validateToken(ServerWebExchange exchange) {
        // A missing header gives 401 before anything else is read, which also lets get(0) below
        // count on the header list being present.
        if (!exchange.getRequest().getHeaders().containsHeader("Authorization")) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Missing authorization information");
        }

        final String authHeader = exchange.getRequest().getHeaders().get("Authorization").get(0);
        // Every occurrence of "/gateway" is removed, not only a leading one. For example,
        // "/gateway/customers/7" becomes "/customers/7", which the lookups below cut to
        // "/customers".
        final String path = exchange.getRequest().getURI().getPath().replace("/gateway", "");
        final HttpMethod method = exchange.getRequest().getMethod();

        // Splits on a single space, so "Bearer abc" gives two parts. A doubled space (three parts)
        // or a lower-case "bearer" fails the test below and is rejected as an incorrect structure.
        String[] parts = authHeader.split(" ");

        if (parts.length == 2 && "Bearer".equals(parts[0])) {
            String token = parts[1];


            try {
                // An ExpiredJwtException raised in this block is reported as an expired token. Any
                // other exception that is not a ResponseStatusException ends up as Invalid token.
                final String usernameFromToken = jwtTokenUtil.getUsernameFromToken(token);
                if (!usersService.validateOnlyUserName(usernameFromToken)) {
                    throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Invalid user");
                }
                // Runs only after the user name was found among the cached users, which is what
                // the getId() calls below rely on for a non-null user.
                SystemUserDTO systemUserDTO = usersService.getSystemUserByToken(token);
                // A user without a session workstation gets 403, because the workstation's plant
                // code is needed for the licence check that follows.
                if (SessionManager.getInstance().getSessionWorkstation(systemUserDTO.getId()) == null){
                    throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Session configuration is missing!");
                }
                // The module licence is checked per plant before the per-user rights, so an
                // unlicensed module gives 403 even to a user who has the resource right.
                if (!hasModule(path, SessionManager.getInstance().getSessionWorkstation(systemUserDTO.getId()).getPlant().getCode())) {
                    throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Unauthorized, module is missing");
                }
                // Reached only when the plant holds the module; the final gate is the user's own
                // right on the resource for this HTTP method.
                if (!hasAccess(usernameFromToken, path, method)) {
                    throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Unauthorized, user has no access");
                }
            } catch (ExpiredJwtException e) {
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "JWT Token has expired");
            } catch (ResponseStatusException e) {
                // Rethrown unchanged so that the specific 401 and 403 raised above are not caught
                // by the catch-all below and turned into Invalid token.
                throw e;
            } catch (Exception e) {
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Invalid token");
            }
        } else {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Incorrect authorization structure");
        }
    }

    /**
     * Maps the path's first segment to the resource name held in the user rights. "/costCenters"
     * maps to "costcenters", and "/userGroups" reuses "systemUsers". Segments that are not listed
     * keep an empty resource name.
     */
    private boolean hasAccess(String usernameFromToken, String path, HttpMethod method) {
        String resourceName = "";
        path = calculatePath(path);
        switch (path) {
            case "/customers": resourceName = "customers"; break;
            case "/deliveryPoints": resourceName = "deliveryPoints"; break;
            case "/routeControls": resourceName = "routeControls"; break;
            case "/wearers": resourceName = "wearers"; break;
            case "/departments": resourceName = "departments"; break;
            case "/distributionPoints": resourceName = "distributionPoints"; break;
            case "/costCenters": resourceName = "costcenters"; break;
            case "/lockers": resourceName = "lockers"; break;
            case "/garments": resourceName = "garments"; break;
            case "/automatedRouteDocuments": resourceName = "automatedRouteDocuments"; break;
            case "/purchaseOrders": resourceName = "purchaseOrders"; break;
            case "/salesNotes": resourceName = "salesNotes"; break;
            case "/systemUsers": resourceName = "systemUsers"; break;
            case "/creditCardPortals": resourceName = "creditCardPortals"; break;
            case "/fullPaymentsOnDelivery": resourceName = "fullPaymentsOnDelivery"; break;
            case "/userGroups": resourceName = "systemUsers"; break;
            case "/employees": resourceName = "employees"; break;
            case "/districts": resourceName = "districts"; break;
            case "/plants": resourceName = "plants"; break;
            case "/products": resourceName = "products"; break;
            case "/turnoverGroups": resourceName = "turnoverGroups"; break;
            case "/sizes": resourceName = "sizes"; break;
            case "/finishingMethods": resourceName = "finishingMethods"; break;
            case "/contacts": resourceName = "contacts"; break;
            case "/surveys": resourceName = "surveys"; break;
            case "/nonBusinessDays": resourceName = "nonBusinessDays"; break;
            case "/productListsPerCustomer": resourceName = "productListsPerCustomer"; break;
            case "/generalPriceLists": resourceName = "generalPriceLists"; break;
            case "/inwatec": resourceName = "inwatec"; break;
            case "/priceListsPerCustomer": resourceName = "priceListsPerCustomer"; break;
            case "/scans": resourceName = "scans"; break;
            case "/customerSpecialCharges": resourceName = "customerSpecialCharges"; break;
            case "/stockrooms": resourceName = "stockrooms"; break;
            case "/priceApproval": resourceName = "priceApproval"; break;
            case "/startMyDay": resourceName = "startMyDay"; break;
            case "/flexFieldTemplates": resourceName = "flexFieldTemplates"; break;
            case "/flexFieldData": resourceName = "flexFieldData"; break;
            case "/printReport": resourceName = "printReport"; break;
            case "/routeStops": resourceName = "routeStops"; break;
            case "/packingNotes": resourceName = "packingNotes"; break;
            case "/contractsPerCustomer": resourceName = "contractsPerCustomer"; break;
            case "/deliveryVariations": resourceName = "deliveryVariations"; break;
        }
        // The HTTP method picks which allow flag is checked; for example, both PUT and PATCH need
        // the update right.
        UserAccess accessType = calculateAccess(method);
        return usersService.hasAccessToResource(usernameFromToken, resourceName, accessType);
    }

    /**
     * Keeps only the first path segment. For "/customers/12/contacts", indexOf finds the slash at
     * 10 and the result is "/customers". "/customers" has no second slash and comes back
     * unchanged.
     */
    private String calculatePath(String path) {
        int pos = path.indexOf("/", 1);
        // The search starts at index 1 to skip the leading slash, so pos is either -1 or at least
        // 1.
        if (pos > 0) {
            return path.substring(0, pos);
        }
        return path;
    }

    /**
     * POST maps to CREATE and both PATCH and PUT map to UPDATE. Any method not listed, such as
     * HEAD or OPTIONS, yields null.
     */
    private UserAccess calculateAccess(HttpMethod method) {
        if (method == HttpMethod.GET) {
            return UserAccess.GET;
        }
        if (method == HttpMethod.DELETE) {
            return UserAccess.DELETE;
        }
        if (method == HttpMethod.POST) {
            return UserAccess.CREATE;
        }
        if (method == HttpMethod.PATCH || method == HttpMethod.PUT) {
            return UserAccess.UPDATE;
        }
        return null;
    }

    /**
     * Several segments share one licence module. For example, all five customer-related segments
     * need REST_CUSTOMER, and all four structure segments need REST_ABSSOLUTESTRUCTURES.
     */
    private boolean hasModule(String path, String plantCode) {
        String moduleName = "";
        path = calculatePath(path);
        switch (path) {
            case "/customers":
            case "/deliveryPoints":
            case "/departments":
            case "/distributionPoints":
            case "/costCenters": moduleName = RestModules.REST_CUSTOMER.name(); break;
            case "/routeControls":
            case "/routeStops": moduleName = RestModules.REST_ROUTE.name(); break;
            case "/wearers":
            case "/lockers": moduleName = RestModules.REST_WEARER.name(); break;
            case "/garments": moduleName = RestModules.REST_GARMENTFLAG.name(); break;
            case "/priceApproval":
            case "/startMyDay": moduleName = RestModules.UNFCUSTOM.name(); break;
            case "/purchaseOrders": moduleName = RestModules.REST_PURCHASEORDER.name(); break;
            case "/salesNotes": moduleName = RestModules.REST_SALESNOTE.name(); break;
            case "/creditCardPortals": moduleName = RestModules.REST_CREDITCARDPORTAL.name(); break;
            case "/fullPaymentsOnDelivery": moduleName = RestModules.REST_FULLPAYMENTONDELIVERY.name(); break;
            case "/systemUsers":
            case "/userGroups":
            case "/employees":
            case "/districts":
            case "/plants": moduleName = RestModules.REST_SYSTEMUSER.name(); break;
            case "/products":
            case "/turnoverGroups":
            case "/sizes":
            case "/finishingMethods": moduleName = RestModules.REST_ABSSOLUTESTRUCTURES.name(); break;
            case "/contacts": moduleName = RestModules.REST_CONTACT.name(); break;
            case "/surveys": moduleName = RestModules.REST_SURVEY.name(); break;
            case "/nonBusinessDays": moduleName = RestModules.REST_NONBUSINESSDAY.name(); break;
            case "/productListsPerCustomer": moduleName = RestModules.REST_PLPC.name(); break;
            case "/generalPriceLists":
            case "/priceListsPerCustomer": moduleName = RestModules.REST_PRICELISTS.name(); break;
            case "/customerSpecialCharges": moduleName = RestModules.REST_CUSTOMERSPECIALCHARGE.name(); break;
            case "/inwatec": moduleName = RestModules.INWATECCLEANPACKING.name(); break;
            case "/scans":
            // Scans and stockrooms return true at once, with no licence lookup for the plant.
            case "/stockrooms": return true;
            case "/flexFieldTemplates":
            case "/flexFieldData": moduleName = RestModules.REST_FLEXFIELDS.name(); break;
            case "/printReport": moduleName = RestModules.REST_PRINTREPORT.name(); break;
            case "/automatedRouteDocuments": moduleName = RestModules.REST_ROUTECONTROLDOCUMENTS.name(); break;
            case "/packingNotes":
            case "/deliveryVariations": moduleName = RestModules.REST_DV_PACKINGNOTE.name(); break;
            case "/contractsPerCustomer": moduleName = RestModules.REST_CUSTOMERCONTRACTS.name(); break;
        }
        return hasModuleForPlant(moduleName, plantCode);
    }

    /**
     * A module counts as licensed when the plant's map holds any non-null value under its name;
     * the value itself is not inspected. A null outer map, an unknown plant code or a missing
     * module name each give false.
     */
    private boolean hasModuleForPlant(String moduleName, String plantCode) {
        Map<String, Map<String, String>> licenseModuleValuesPerPlant = moduleService.getAllModules().getLicenseModuleValuesPerPlant();
        if (licenseModuleValuesPerPlant != null) {
            Map<String, String> modulesPerPlant = licenseModuleValuesPerPlant.get(plantCode);
            if (modulesPerPlant != null) {
                String moduleValue = modulesPerPlant.get(moduleName);
                if (moduleValue != null) {
                    return true;
                }
            }
        }
        return false;
    }

}
