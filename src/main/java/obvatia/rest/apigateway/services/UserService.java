/*
 * Answers user and rights questions from the cached list of RestResourceUser entries, each pairing
 * a system user with one resource and four allow flags. Every method streams the whole list from
 * UserCacheService again, so results follow whatever the cache holds at that moment. A user with
 * rights on several resources appears in several entries, which is why the name and id lookups
 * take the first match.
 */
package obvatia.rest.apigateway.services;

import obvatia.rest.apigateway.entities.AuthenticationRequest;
import obvatia.rest.apigateway.entities.RestResourceUser;
import obvatia.rest.apigateway.entities.SystemUserDTO;
import obvatia.rest.apigateway.entities.UserAccess;
import obvatia.rest.apigateway.services.cache.UserCacheService;
import obvatia.rest.apigateway.utils.ABSHashEncryptionWithBase64;
import obvatia.rest.apigateway.utils.GatewayJwtTokenUtil;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class UserService {

    /**
     * The flag value that grants a right; any other stored value denies it.
     */
    private static final int ALLOW = 1;

    private final UserCacheService userCacheService;
    private final GatewayJwtTokenUtil jwtTokenUtil;
    private final ABSHashEncryptionWithBase64 absHashEncryptionWithBase64;

    public UserService(UserCacheService userCacheService, GatewayJwtTokenUtil jwtTokenUtil, ABSHashEncryptionWithBase64 absHashEncryptionWithBase64) {
        this.userCacheService = userCacheService;
        this.jwtTokenUtil = jwtTokenUtil;
        this.absHashEncryptionWithBase64 = absHashEncryptionWithBase64;
    }

    public List<RestResourceUser> getAllUsers() {
        return userCacheService.getAllUsers();
    }

    /**
     * True if any cached entry has the same user name and the given password, encrypted with that
     * entry's user id, equals the stored password.
     */
    public boolean validateUser(AuthenticationRequest userInfo) {
        return userCacheService.getAllUsers().stream()
                .map(RestResourceUser::getRestSystemUser)
                .anyMatch(user ->
                        userInfo.getUsername().equals(user.getUserName())
                                && absHashEncryptionWithBase64.getEncryptedPassword(userInfo.getPassword(), user.getId()).equals(user.getPassword())
                );
    }

    public boolean validateOnlyUserName(String userName) {
        return userCacheService.getAllUsers().stream()
                .map(RestResourceUser::getRestSystemUser)
                .anyMatch(user -> userName.equals(user.getUserName()));
    }

    /**
     * Access needs one entry that matches both the user name and the resource name and whose flag
     * for the access type equals ALLOW; a right on another resource never counts. For example, a
     * PUT to /customers needs an entry for that user with resource "customers" and allowUpdate 1.
     */
    public boolean hasAccessToResource(String userName, String resourceName, UserAccess accessType) {
        return userCacheService.getAllUsers().stream()
                .anyMatch(user ->
                        userName.equals(user.getRestSystemUser().getUserName())
                                && resourceName.equals(user.getRestResource().getResourceName())
                                && userHasAccess(user, accessType)
                );
    }

    /**
     * Returns the first matching system user, or null when no entry has that name.
     */
    public SystemUserDTO getSystemUserByUsername(String userName) {
        return userCacheService.getAllUsers().stream()
                .map(RestResourceUser::getRestSystemUser)
                .filter(user -> userName.equals(user.getUserName()))
                .findFirst()
                .orElse(null);
    }

    public SystemUserDTO getSystemUserByID(long userID) {
        return userCacheService.getAllUsers().stream()
                .map(RestResourceUser::getRestSystemUser)
                .filter(user -> userID == user.getId())
                .findFirst()
                .orElse(null);
    }

    /**
     * Reads the user name from the token and passes it to getSystemUserByUsername, so it also
     * returns null for a name not in the cache.
     */
    public SystemUserDTO getSystemUserByToken(String token) {
        return getSystemUserByUsername(jwtTokenUtil.getUsernameFromToken(token));
    }

    /**
     * Each UserAccess value reads its own allow flag; any other enum value gets false.
     */
    private boolean userHasAccess(RestResourceUser user, UserAccess accessType) {
        switch (accessType) {
            case GET: return user.getAllowRetrieve() == ALLOW;
            case CREATE: return user.getAllowCreate() == ALLOW;
            case UPDATE: return user.getAllowUpdate() == ALLOW;
            case DELETE: return user.getAllowDelete() == ALLOW;
            default: return false;
        }
    }

}
