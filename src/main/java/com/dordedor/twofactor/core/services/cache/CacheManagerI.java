/*
 * Declares the key-based get, store, remove and clear operations a cache manager offers for one
 * value type.
 */
package com.dordedor.twofactor.core.services.cache;

import java.util.Optional;

public interface CacheManagerI<T> {
    Optional<T> getByKey(Object key);
    void cacheEntity(Object key, T t);
    void deleteByKey(Object key);
    void deleteAll();
}
