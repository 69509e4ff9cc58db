/*
 * Keeps one two-factor record per user in Active Objects and mirrors each record it writes into a
 * cache keyed by the user key string. Writes go through dbToolkit.useActiveObjects, mostly inside
 * a transaction, and re-cache a fresh Auth2FACacheWrapper after save so that flag checks made
 * through getWrappedEntityByUserKey see the new state. Registration runs in order: add creates an
 * unconfirmed record, isUserAllowedToFinishRegistration accepts only active and unconfirmed
 * records, and finishRegistration marks the record active and confirmed. Username lookups resolve
 * the profile through SAL UserManager and then query by the key string.
 */
package com.dordedor.twofactor.core.services.entities.impl;

import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.dordedor.twofactor.core.services.cache.Auth2FACacheManager;
import com.dordedor.twofactor.core.services.database.TwoFADatabaseToolkit;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Qualifier;

public abstract class Auth2FAServiceImpl implements Auth2FAService {

    @ComponentImport
    protected final UserManager salUserManager;

    protected final Auth2FACacheManager auth2FACacheManager;

    protected final TwoFADatabaseToolkit dbToolkit;

    protected Auth2FAServiceImpl(@Qualifier("userManager") final UserManager salUserManager, final Auth2FACacheManager auth2FACacheManager, final TwoFADatabaseToolkit dbToolkit) {
        this.salUserManager = salUserManager;
        this.auth2FACacheManager = auth2FACacheManager;
        this.dbToolkit = dbToolkit;
    }

    @Override
    public Auth2FA add(final String userKey, final String key, final boolean tfaEnable) {

        // The record starts unconfirmed whatever tfaEnable is, so it cannot count as enabled until
        // finishRegistration runs; dbToolkit::returnNull is the fallback supplier passed to the
        // toolkit.
        return dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> {
            final Auth2FA auth2FA = ao.create(Auth2FA.class);
            auth2FA.setUserKey(userKey);
            auth2FA.setKey(key);
            auth2FA.setConfirmed(false);
            auth2FA.setActive(tfaEnable);
            auth2FA.save();

            auth2FACacheManager.cacheEntity(userKey, new Auth2FACacheWrapper(auth2FA));
            return auth2FA;
        }), dbToolkit::returnNull);
    }

    @Override
    public Auth2FA getByUserKey(final UserKey userKey) {
        return getByUserKey(userKey.getStringValue());
    }

    @Override
    public void delete(final Auth2FA auth2FA) {

        // The database row is deleted before the cache entry, and no transaction wraps the two
        // steps.
        dbToolkit.useActiveObjects(ao -> {
            ao.delete(auth2FA);
            auth2FACacheManager.deleteByKey(auth2FA.getUserKey());
        });
    }

    @Override
    public void deleteAll() {

        dbToolkit.useActiveObjects(ao -> {
            // Every generated id is positive, so ID > 0 matches all rows; the whole cache is then
            // cleared to match.
            ao.deleteWithSQL(Auth2FA.class, "ID > ?", 0);
            auth2FACacheManager.deleteAll();
        });
    }

    @Override
    public void finishRegistration(final UserProfile userProfile) {

        dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> {
            final Auth2FA auth2FA = getByUserKey(userProfile.getUserKey());
            auth2FA.setActive(true);
            // The user key is written again from the profile, so the stored key and the cache key
            // both come from the same string.
            auth2FA.setUserKey(userProfile.getUserKey().getStringValue());
            auth2FA.setConfirmed(true);
            auth2FA.save();
            auth2FACacheManager.cacheEntity(userProfile.getUserKey().getStringValue(), new Auth2FACacheWrapper(auth2FA));
            return auth2FA;
        }));
    }

    @Override
    public boolean isUserAllowedToFinishRegistration(final UserProfile userProfile) {
        final Auth2FACacheWrapper auth2FA = getWrappedEntityByUserKey(userProfile.getUserKey());
        // True only between add with tfaEnable set and finishRegistration, which is active but not
        // yet confirmed.
        return !auth2FA.isConfirmed() && auth2FA.isActive();
    }

    @Override
    public boolean isUserHasEnabled2fa(final UserKey userKey) {
        final Auth2FACacheWrapper auth2FA = getWrappedEntityByUserKey(userKey);
        return isUserHasEnabled2fa(auth2FA);
    }

    @Override
    public boolean isUserHasEnabled2fa(final Auth2FA auth2FA) {
        // Null-safe variant for raw entities: a missing record counts as not enabled.
        return Objects.nonNull(auth2FA) && auth2FA.getActive() && auth2FA.getConfirmed();
    }

    @Override
    public boolean isUserHasEnabled2fa(final Auth2FACacheWrapper auth2FA) {

        return auth2FA.isActive() && auth2FA.isConfirmed();
    }

    @Override
    public Auth2FA getByUsername(final String username) {
        final UserProfile userProfile = salUserManager.getUserProfile(username);
        return Objects.nonNull(userProfile) ? getByUserKey(userProfile.getUserKey()) : null;
    }

    @Override
    public void enable2fa(final Auth2FA auth2FA) {
        dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> {
            auth2FA.setActive(true);
            auth2FA.save();

            auth2FACacheManager.cacheEntity(auth2FA.getUserKey(), new Auth2FACacheWrapper(auth2FA));
            return auth2FA;
        }));
    }

    @Override
    public Auth2FA getByUserKey(final String userKey) {
        // At most two rows are read and only the first is returned, so if duplicate rows exist for
        // one key, which one wins depends on database order.
        final Auth2FA[] auth2FA = dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> ao.find(Auth2FA.class, Query.select().where("USERKEY = ?", userKey).limit(2))), dbToolkit::returnNull);

        if (Objects.nonNull(auth2FA) && auth2FA.length > 0) {
            return auth2FA[0];
        }

        return null;
    }

    @Override
    public List<Auth2FA> getAll() {
        final Auth2FA[] auth2FA = dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> ao.find(Auth2FA.class, Query.select())), dbToolkit::returnNull);

        if (auth2FA == null) {
            return new ArrayList<>();
        }

        return Lists.newArrayList(auth2FA);
    }

    @Override
    public Auth2FA[] getByUserKeys(final Object... userKeys) {
        if (userKeys.length == 0) {
            return new Auth2FA[0];
        }

        final List<Object> args = new ArrayList<>(Arrays.asList(userKeys));
        final StringBuilder clause = new StringBuilder("(USERKEY = ?");
        // true is appended as the last bind value for the trailing ACTIVE = ? after all the key
        // placeholders.
        args.add(true);

        // For keys a and b the clause becomes (USERKEY = ? OR USERKEY = ?) AND ACTIVE = ? with
        // arguments [a, b, true], so only active records match.
        for (int i = 1; i < userKeys.length; i++) {
            clause.append(" OR USERKEY = ?");
        }

        return dbToolkit.useActiveObjects(
                ao -> ao.executeInTransaction(
                        () -> ao.find(Auth2FA.class, Query.select().where(clause + ") AND ACTIVE = ?", args.toArray()))
                ), () -> new Auth2FA[0]
        );
    }

    @Override
    public Auth2FACacheWrapper getWrappedEntityByUserKey(final UserKey userKey) {

        // On a cache miss the database result is wrapped and cached whatever it holds, so later
        // calls for this key skip the database until a write or delete replaces the entry.
        return auth2FACacheManager.getByKey(userKey).orElseGet(() -> {
            final Auth2FA entity = getByUserKey(userKey);
            final Auth2FACacheWrapper auth2FA = new Auth2FACacheWrapper(entity);
            auth2FACacheManager.cacheEntity(userKey, auth2FA);
            return auth2FA;
        });
    }

}
