// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.cache;

public final class CacheSettings {
    private final Long expireAfterWriteMillis;

    CacheSettings(Long expireAfterWriteMillis) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
    }

    /** Null when entries do not expire. */
    public Long getExpireAfterWrite() {
        return expireAfterWriteMillis;
    }
}
