// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterWriteMillis;
    private boolean replicateSynchronously;

    public CacheSettingsBuilder expireAfterWrite(long time, TimeUnit unit) {
        this.expireAfterWriteMillis = unit.toMillis(time);
        return this;
    }

    public CacheSettingsBuilder replicateSynchronously() {
        this.replicateSynchronously = true;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterWriteMillis, replicateSynchronously);
    }
}
