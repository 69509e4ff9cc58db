package com.dordedor.confluence.authplugin.services;

import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.services.cache.Auth2FACacheManager;
import com.dordedor.twofactor.core.services.database.TwoFADatabaseToolkit;
import com.dordedor.twofactor.core.services.entities.impl.Auth2FAServiceImpl;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Qualifier;

@Named
public class ConfluenceAuth2FAServiceImpl extends Auth2FAServiceImpl {

    /**
     * 2FAConstructor invoke parent constructor with params to getting UserManager, CacheManager
     * and DatabaseToolkit
     *
     * @param salUserManager  container with user service
     * @param auth2FACacheManager  container with user cache
     * @param dbToolkit            container with database functional
     */
    @Inject
    public ConfluenceAuth2FAServiceImpl(@Qualifier("userManager") UserManager salUserManager,
                                        Auth2FACacheManager auth2FACacheManager,
                                        TwoFADatabaseToolkit dbToolkit) {
        super(salUserManager, auth2FACacheManager, dbToolkit);
    }

    /**
     * Get specific user 2FA settings by user key
     *
     * @param userKey specified user key
     * @return 2FA settings or null
     */
    @Override
    public Auth2FA getByUserKey(UserKey userKey) {
        // A key with no user profile returns null before any database read, so rows whose user no
        // longer resolves are never returned.
        UserProfile userProfile = salUserManager.getUserProfile(userKey);

        if (Objects.isNull(userProfile)) {
            return null;
        }

        Auth2FA[] auth2FA = dbToolkit.useActiveObjects(
                activeObjects -> {
                    return activeObjects.executeInTransaction(() -> {
                        // The key is matched against both the USERNAME and the USERKEY column, so
                        // a row stored under either form is found. limit(2) caps the read, only
                        // the first row is used, and with no ordering the query does not say which
                        // of two matches comes first.
                        return activeObjects.find(Auth2FA.class,
                                Query.select().where("USERNAME = ? OR USERKEY = ?",
                                        userKey.getStringValue(), userKey.getStringValue()
                                ).limit(2)
                        );
                    });
                }, dbToolkit::returnNull
        );

        // The result may be null from the returnNull fallback or empty when nothing matched; both
        // give null.
        if (Objects.nonNull(auth2FA) && auth2FA.length > 0) {
            return auth2FA[0];
        }

        return null;
    }

}
