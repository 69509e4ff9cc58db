/*
 * Decides whether a user must be made to set up two-factor authentication. A user whose 2FA record
 * is already active or confirmed is not forced. Otherwise the configured force type picks a rule:
 * group membership is checked through the SAL user manager, and directory membership through the
 * directory service. Unknown force types and a null user both give false.
 */
package com.dordedor.twofactor.core.services.impl;

import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.Force2FAService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.services.entities.impl.DirectoryServiceImpl;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Named
@Service
public class Force2FAServiceImpl implements Force2FAService {
    private final ConfigurationService configurationService;
    private final Auth2FAService auth2FAService;
    @ComponentImport
    private final UserManager userManager;
    private final DirectoryServiceImpl directoryService;


    @Inject
    public Force2FAServiceImpl(ConfigurationService configurationService,
                               Auth2FAService auth2FAService,
                               @Qualifier("userManager") UserManager userManager,
                               DirectoryServiceImpl directoryService) {
        this.configurationService = configurationService;
        this.auth2FAService = auth2FAService;
        this.userManager = userManager;
        this.directoryService = directoryService;
    }

    /**
     * Gives the same answer as isUserInForce; here the setup requirement and the force rule are
     * one check.
     */
    @Override
    public boolean isUserNeedToSetup2FA(UserProfile userProfile) {
        return this.isUserInForce(userProfile);
    }

    /**
     * Loads the user's cached 2FA record by user key, then applies the two-argument rule to it.
     */
    @Override
    public boolean isUserInForce(UserProfile userProfile) {
        if (Objects.isNull(userProfile)) {
            return false;
        }
        Auth2FACacheWrapper auth2FA = auth2FAService.getWrappedEntityByUserKey(userProfile.getUserKey());
        return isUserInForce(userProfile, auth2FA);
    }

    /**
     * auth2FA must be non-null, since it is read right after the user null check.
     */
    @Override
    public boolean isUserInForce(UserProfile userProfile, Auth2FACacheWrapper auth2FA) {
        if (Objects.isNull(userProfile)) {
            return false;
        }
        if (auth2FA.isActive() || auth2FA.isConfirmed()) {
            return false;
        }


        // Example: with forceAllExceptGroups and an empty exception list, isUserInGroups returns
        // false, so the user is forced. The directory cases match the user by username, the group
        // cases by user key.
        switch (configurationService.getAuthForceType()) {
            case "forceAllExceptGroups": {
                return !this.isUserInGroups(userProfile, this.configurationService.getAuthForceAllExceptGroupsList());
            }
            case "forceDirectories": {
                return this.directoryService.isUserInDirectories(
                        userProfile.getUsername(),
                        this.configurationService.getAuthForceDirectoriesList());
            }
            case "forceAllExceptDirectories": {
                return !this.directoryService.isUserInDirectories(
                        userProfile.getUsername(),
                        this.configurationService.getAuthForceAllExceptDirectoriesList());
            }
            case "forceGroups": {
                return this.isUserInGroups(userProfile, this.configurationService.getAuthForceGroupsList());
            }
            case "forceAll": {
                return true;
            }
            case "forceNone":
            default:
                return false;
        }
    }

    /**
     * Stops at the first listed group the user belongs to; an empty list gives false.
     */
    private boolean isUserInGroups(UserProfile userProfile, String[] groupsList) {
        for (String group : groupsList) {
            if (this.userManager.isUserInGroup(userProfile.getUserKey(), group)) {
                return true;
            }
        }
        return false;
    }
}
