package com.valvotra.scim.atlassian;

import com.atlassian.sal.api.ApplicationProperties;
import com.valvotra.scim.ScimServlet;
import com.valvotra.scim.atlassian.hostapp.ScimHostApp;
import com.valvotra.scim.atlassian.policy.ScimGroupPolicy;
import com.valvotra.scim.atlassian.repository.AtlassianUserRepository;
import com.valvotra.scim.spi.ScimServerSpi;

import io.vavr.control.Either;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SCIM servlet the host serves: each tenant is one SCIM directory of the host app, kept by one
 * repository for as long as the directory lives, so its caches outlast a request. A repository
 * fills its user attribute cache when it is created, from the cache file where there is one.
 */
public class AtlassianScimServlet extends ScimServlet {

    private final ScimHostApp hostApp;
    private final ApplicationProperties applicationProperties;
    private final ScimGroupPolicy groupPolicy;
    /**
     * Directory id to its repository.
     */
    private final Map<Long, AtlassianUserRepository> repositories = new ConcurrentHashMap<>();

    public AtlassianScimServlet(ScimHostApp hostApp, ApplicationProperties applicationProperties, ScimGroupPolicy groupPolicy) {
        this.hostApp = hostApp;
        this.applicationProperties = applicationProperties;
        this.groupPolicy = groupPolicy;
    }

    @Override
    protected Either<String, ScimServerSpi> getScimServerSpi(String tenantId) {
        return hostApp.findDirectoryByTenantId(tenantId)
                .<ScimServerSpi>map(directory -> repositories.computeIfAbsent(directory.getId(), id -> {
                    AtlassianUserRepository repository = new AtlassianUserRepository(hostApp, directory, groupPolicy, cacheFile(tenantId));
                    repository.readAllUsersIntoCache(false, true);
                    return repository;
                }))
                .toEither(() -> "No SCIM directory for tenant '" + tenantId + "'");
    }

    /**
     * Each tenant's user attribute cache goes to its file.
     */
    @Override
    public void destroy() {
        repositories.values().forEach(AtlassianUserRepository::considerCacheFileWrite);
    }

    /**
     * The tenant's user attribute cache file, under the host's local home directory.
     */
    private Path cacheFile(String tenantId) {
        return applicationProperties.getLocalHomeDirectory().orElseThrow()
                .resolve("scim").resolve("user-attributes-" + tenantId + ".cache");
    }
}
