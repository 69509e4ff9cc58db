// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.cache;

import java.util.function.Function;

public interface CacheManager {
    /** Returns the named cache, creating it with the settings if new; loader may be null. */
    <K, V> Cache<K, V> getCache(String name, Function<K, V> loader, CacheSettings settings);
}
