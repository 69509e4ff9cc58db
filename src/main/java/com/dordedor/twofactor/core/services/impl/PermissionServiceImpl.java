/*
 * Decides whether a user is trusted, based on configuration. Only users whose cached 2FA record is
 * both active and confirmed qualify. For them, the permission type picks either a group rule or an
 * explicit user list, and the group rule may be narrowed by a limitation on users or groups. The
 * class also hands username arrays to the user action service to build person DTOs.
 */
package com.dordedor.twofactor.core.services.impl;

import com.dordedor.twofactor.core.dtolayer.dtos.PersonDTO;
import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.PermissionService;
import com.dordedor.twofactor.core.services.UserActionService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.beans.factory.annotation.Qualifier;

@Named
public class PermissionServiceImpl implements PermissionService {
    private final ConfigurationService configurationService;
    @ComponentImport
    private final UserManager userManager;
    private final Auth2FAService auth2FAService;
    private final UserActionService userActionService;

    @Inject
    public PermissionServiceImpl(ConfigurationService configurationService,
                                 @Qualifier("userManager") UserManager userManager,
                                 Auth2FAService auth2FAService,
                                 UserActionService userActionService) {
        this.configurationService = configurationService;
        this.userManager = userManager;
        this.auth2FAService = auth2FAService;
        this.userActionService = userActionService;
    }

    @Override
    public boolean isTrusted(UserProfile userProfile) {
        if (Objects.isNull(userProfile)) {
            return false;
        }
        Auth2FACacheWrapper auth2FA = auth2FAService.getWrappedEntityByUserKey(userProfile.getUserKey());
        // Both flags must be set here, whereas the force check skips a user when either flag is
        // set.
        if (!auth2FA.isActive() || !auth2FA.isConfirmed()) {
            return false;
        }

        // Unknown permission types give false, as permissionNone does.
        switch (configurationService.getAuthPermissionType()) {
            case "permissionGroups":
                return this.isUserInGroups(userProfile, this.configurationService.getAuthPermissionGroupsList());
            case "permissionUsers":
                return this.isUserInList(userProfile, this.configurationService.getAuthPermissionUsersList());
            case "permissionNone":
                return false;

            default:
                return false;
        }
    }

    /**
     * Delegates to the user action service.
     */
    @Override
    public List<PersonDTO> preparePersons(String[] usernames) {
        return this.userActionService.findSelectedUsers(usernames);
    }


    /**
     * The first listed group the user belongs to decides the answer. With no limitation the result
     * is true. With a user limitation it is false if the username is listed, and with a group
     * limitation it is false if the user is in any limited group. An unrecognised limitation type
     * only leaves the switch, so the loop moves on and the result ends false.
     */
    private boolean isUserInGroups(UserProfile userProfile, String[] groupsList) {
        for (String group : groupsList) {
            if (this.userManager.isUserInGroup(userProfile.getUserKey(), group)) {
                switch (this.configurationService.getAuthLimitationType()) {
                    case "permissionLimitationNone":
                        return true;
                    case "permissionLimitationUsers":
                        return Arrays.stream(this.configurationService.getAuthLimitationUsersList()).noneMatch((user) -> user.equals(userProfile.getUsername()));
                    case "permissionLimitationGroups":
                        return Arrays.stream(this.configurationService.getAuthLimitationGroupsList()).noneMatch((limitedGroup) -> this.userManager.isUserInGroup(userProfile.getUserKey(), limitedGroup));
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Compares usernames with equals, so case must match exactly; an empty list gives false.
     */
    private boolean isUserInList(UserProfile userProfile, String[] usersList) {
        for (String username : usersList) {
            if (userProfile.getUsername().equals(username)) {
                return true;
            }
        }
        return false;
    }

}
