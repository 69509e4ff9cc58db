// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.cache;

public final class CacheSettings {
    private final Long expireAfterWriteMillis;
    private final boolean replicateSynchronously;

    CacheSettings(Long expireAfterWriteMillis, boolean replicateSynchronously) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.replicateSynchronously = replicateSynchronously;
    }

    /** Null when entries do not expire. */
    public Long getExpireAfterWrite() {
        return expireAfterWriteMillis;
    }

    public boolean isReplicateSynchronously() {
        return replicateSynchronously;
    }
}
