/*
 * Wraps an Atlassian cluster cache behind CacheManagerI, turning each key into a string before any
 * lookup, store or removal. Subclasses supply the expiry time and the name prefix. The constructor
 * builds the settings, obtains the cache and empties it, so each instance starts with no entries.
 */
package com.dordedor.twofactor.core.services.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.sal.api.user.UserKey;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Values are stored under the key's string value, so a user key and its string reach the same
 * entry, and distinct keys never share one.
 */
public abstract class GenericClusterCacheManager<T> implements CacheManagerI<T> {
    private final Cache<String, T> cache;

    /**
     * Both abstract methods run here before any subclass field is assigned, so overrides must not
     * read such fields.
     */
    protected GenericClusterCacheManager(CacheManager cacheManager) {
        CacheSettings cacheSettings = new CacheSettingsBuilder()
                .expireAfterWrite(expireAfterWriteMinutes(), TimeUnit.MINUTES)
                .replicateSynchronously()
                .build();
        // No loader is passed, so a miss makes get return null, which getByKey turns into an empty
        // Optional.
        this.cache = cacheManager.getCache(getClassName() + ".cache", null, cacheSettings);
        deleteAll();
    }

    @Override
    public void deleteByKey(Object key) {
        this.cache.remove(cacheKey(key));
    }

    @Override
    public Optional<T> getByKey(Object key) {
        // A null key gives an empty Optional before cacheKey is reached, since cacheKey calls
        // toString on non-UserKey keys.
        return Objects.nonNull(key) ? Optional.ofNullable(this.cache.get(cacheKey(key))) : Optional.empty();
    }

    @Override
    public void cacheEntity(Object key, T t) {
        this.cache.put(cacheKey(key), t);
    }

    @Override
    public void deleteAll() {
        this.cache.removeAll();
    }

    private static String cacheKey(Object key) {
        return key instanceof UserKey ? ((UserKey) key).getStringValue() : key.toString();
    }

    protected abstract long expireAfterWriteMinutes();
    protected abstract String getClassName();
}
