/*
 * Supplies the cluster cache for Auth2FACacheWrapper values, with entries expiring fifteen minutes
 * after they are written.
 */
package com.dordedor.twofactor.core.services.cache;

import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class Auth2FACacheManager extends GenericClusterCacheManager<Auth2FACacheWrapper> {
    @Inject
    protected Auth2FACacheManager(@ComponentImport CacheManager cacheManager) {
        super(cacheManager);
    }

    @Override
    protected long expireAfterWriteMinutes() {
        return 15;
    }

    @Override
    protected String getClassName() {
        // Called from the superclass constructor, so it must not use instance fields; getClass
        // still reports the concrete class at that point.
        return getClass().getName();
    }
}
