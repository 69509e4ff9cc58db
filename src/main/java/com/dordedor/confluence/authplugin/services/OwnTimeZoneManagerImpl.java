/*
 * Adapts SAL's TimeZoneManager to the core's OwnTimeZoneManager. getUserTimeZone passes straight
 * through to the imported host component, so the result is SAL's time zone for the current user.
 */
package com.dordedor.confluence.authplugin.services;

import com.dordedor.twofactor.core.services.export.OwnTimeZoneManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class OwnTimeZoneManagerImpl implements OwnTimeZoneManager {

    /**
     * Naming the interface in ComponentImport pins which host service is imported.
     */
    @ComponentImport("com.atlassian.sal.api.timezone.TimeZoneManager")
    private final TimeZoneManager timeZoneManager;

    @Inject
    public OwnTimeZoneManagerImpl(TimeZoneManager timeZoneManager) {
        this.timeZoneManager = timeZoneManager;
    }

    @Override
    @Nonnull
    public TimeZone getUserTimeZone() {
        return timeZoneManager.getUserTimeZone();
    }

}
