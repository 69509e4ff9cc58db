/*
 * Declares the operations on per-user two-factor records: creating them, looking them up by user
 * key, key string, username or many keys at once, enabling them, finishing registration and
 * deleting them. Cached-wrapper lookups and enabled checks accept either entities or wrappers.
 */
package com.dordedor.twofactor.core.services.entities;

import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

import java.util.List;

/**
 * ActiveObjects runs each call through this interface inside a transaction.
 */
@Transactional
public interface Auth2FAService {

    Auth2FA add(String userKey, String key, boolean enabled);
    Auth2FA getByUserKey(UserKey userKey);
    void delete(Auth2FA auth2FA);
    void finishRegistration(UserProfile user);

    boolean isUserAllowedToFinishRegistration(UserProfile user);
    boolean isUserHasEnabled2fa(UserKey userKey);
    /**
     * Delegates to the UserKey overload using the profile's key.
     */
    default boolean isUserHasEnabled2fa(UserProfile userProfile) {
        return isUserHasEnabled2fa(userProfile.getUserKey());
    }
    boolean isUserHasEnabled2fa(Auth2FA auth2FA);
    boolean isUserHasEnabled2fa(Auth2FACacheWrapper auth2FA);

    void enable2fa(Auth2FA auth2FA);
    Auth2FA getByUsername(String username);

    void deleteAll();

    Auth2FA getByUserKey(String stringUserKey);
    List<Auth2FA> getAll();

    /**
     * Delegates to the UserKey overload, so both forms resolve the same entry.
     */
    default Auth2FACacheWrapper getWrappedEntityByUserKey(UserProfile userProfile) {
        return getWrappedEntityByUserKey(userProfile.getUserKey());
    }

    Auth2FA[] getByUserKeys(Object... userKeys);

    Auth2FACacheWrapper getWrappedEntityByUserKey(UserKey userKey);
}
