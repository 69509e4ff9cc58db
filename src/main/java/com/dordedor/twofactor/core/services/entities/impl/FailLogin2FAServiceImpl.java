/*
 * Records failed two-factor attempts per user and address, and decides lockout by counting recent
 * failures. Both recording and checking run only while brute-force protection is on in
 * ConfigurationService. While it is off, add stores nothing and isLocked reports false. Lockout
 * uses a sliding window of the configured period in minutes with the configured attempt limit.
 */
package com.dordedor.twofactor.core.services.entities.impl;

import com.dordedor.twofactor.core.dtolayer.dtos.IpRepresentation;
import com.dordedor.twofactor.core.model.entities.FailLogin2FA;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.database.TwoFADatabaseToolkit;
import com.dordedor.twofactor.core.services.entities.FailLogin2FAService;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.utils.StringUsefulUtils;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import net.java.ao.Query;

import org.apache.commons.lang3.time.DateUtils;

@Named
public class FailLogin2FAServiceImpl implements FailLogin2FAService {

    private final TwoFADatabaseToolkit dbToolkit;

    private final ConfigurationService configurationService;

    private final IpFilterService ipFilterService;

    @Inject
    public FailLogin2FAServiceImpl(final TwoFADatabaseToolkit dbToolkit, final ConfigurationService configurationService, final IpFilterService ipFilterService) {
        this.dbToolkit = dbToolkit;
        this.configurationService = configurationService;
        this.ipFilterService = ipFilterService;
    }

    @Override
    public FailLogin2FA add(final String userkey, final String ipAddress) {
        // When protection is off the failure is not stored at all, so failures made while it is
        // off never count toward a later lockout.
        if (configurationService.getAuthBruteForceEnable()) {
            return dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> {
                final FailLogin2FA failLogin2FA = ao.create(FailLogin2FA.class);
                failLogin2FA.setIpAddress(ipAddress);
                failLogin2FA.setUserKey(userkey);
                // The timestamp comes from the server clock at insert time, and isLocked compares
                // against that same clock.
                failLogin2FA.setCreatedAt(new Date(System.currentTimeMillis()));
                failLogin2FA.save();

                return failLogin2FA;
            }), dbToolkit::returnNull);
        }

        return null;
    }

    @Override
    public boolean isLocked(final String userKey, final HttpServletRequest request) {
        if (configurationService.getAuthBruteForceEnable()) {
            final int attempts = configurationService.getNumberAttempts();
            final int period = configurationService.getLockoutPeriod();

            Date date = new Date(System.currentTimeMillis());
            // The window start is now minus the lockout period, e.g. with period 10 at 12:00 rows
            // from 11:50 onward count.
            date = DateUtils.addMinutes(date, -period);

            final Query query = Query.select().where("USERKEY = ? AND CREATEDAT >= ?", userKey, date);

            // Locked once the count reaches the limit: with attempts 3, a third failure inside the
            // window locks the user until the oldest one ages out.
            return dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> ao.count(FailLogin2FA.class, query)) >= attempts, dbToolkit::returnFalse);
        }

        return false;

    }

    @Override
    public String convertIpToString(final List<IpRepresentation> ipRepresentations) {
        final List<String> collectedIp = ipRepresentations.stream().map(ipRepresentation -> ipRepresentation.getHeader() + ":" + ipRepresentation.getIp()).collect(Collectors.toList());
        return StringUsefulUtils.getComaSplitStringFromList(collectedIp);
    }
}
