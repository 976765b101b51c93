/*
 * Keeps the cached module and user data current. cleanCache clears only the caches named "modules"
 * and "users". refreshCache, run by the scheduler, clears them and then calls the module and user
 * loaders again.
 */
package obvatia.rest.apigateway.services;

import obvatia.rest.apigateway.services.cache.ModuleCacheService;
import obvatia.rest.apigateway.services.cache.UserCacheService;

import org.springframework.cache.CacheManager;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class CacheService {

    private final ModuleCacheService moduleService;
    private final CacheManager cacheManager;
    private final UserCacheService usersService;

    public CacheService(ModuleCacheService moduleService, CacheManager cacheManager, UserCacheService usersService) {
        this.moduleService = moduleService;
        this.cacheManager = cacheManager;
        this.usersService = usersService;
    }

    public void cleanCache() {
        // Only names the manager already reports are visited, so getCache is asked only for
        // existing caches; caches with other names are left as they are.
        cacheManager.getCacheNames()
                .stream()
                .filter(name -> "modules".equals(name) || "users".equals(name))
                .forEach(cacheName -> cacheManager.getCache(cacheName).clear());
    }

    /**
     * The rate is 24 × 60 × 60 × 1000 = 86,400,000 ms. Clearing comes first so that the two loader
     * calls after it do not find the entries just removed from those caches.
     */
    @Scheduled(fixedRate = 24 * 60 * 60 *1000) //24h
    public void refreshCache() {
        cleanCache();
        moduleService.getAllModules();
        usersService.getAllUsers();
    }

}
