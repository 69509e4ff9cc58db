// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterWriteMillis;

    public CacheSettingsBuilder expireAfterWrite(long time, TimeUnit unit) {
        this.expireAfterWriteMillis = unit.toMillis(time);
        return this;
    }

    /** One node here: there is nothing to replicate to. */
    public CacheSettingsBuilder replicateSynchronously() {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterWriteMillis);
    }
}
