/*
 * Reports whether the plugin holds a valid licence and whether the caller counts as an
 * administrator, and wipes every stored record and setting back to defaults. The administrator
 * check first reads a per-thread flag that setIsSystemAdmin writes, and only then asks the user
 * manager about the remote user. deleteAllData works in three stages: it empties eight entity
 * tables through the ActiveObjects toolkit, then clears the 2FA cache, then rewrites each
 * configuration setting. Each setting gets a plugin-context default, a context constant, or a
 * fixed on, off or empty value.
 */
package com.dordedor.twofactor.core.services.impl;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.model.entities.Credential;
import com.dordedor.twofactor.core.model.entities.FailLogin2FA;
import com.dordedor.twofactor.core.model.entities.IpFilter;
import com.dordedor.twofactor.core.model.entities.LogAction;
import com.dordedor.twofactor.core.model.entities.RememberMe;
import com.dordedor.twofactor.core.model.entities.SecretKey;
import com.dordedor.twofactor.core.model.entities.U2FDevice;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.PluginInfoService;
import com.dordedor.twofactor.core.services.cache.Auth2FACacheManager;
import com.dordedor.twofactor.core.services.database.TwoFADatabaseToolkit;
import com.dordedor.twofactor.core.utils.StringUsefulUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Default implementation of {@link PluginInfoService}.
 */
@Named
public class PluginInfoServiceImpl implements PluginInfoService {

    /**
     * Bound to 0 in deleteAllData, so each delete matches every row whose ID is greater than zero.
     */
    public static final String DELETE_ALL_QUERY = "ID > ?";
    /**
     * Per thread, so the value set while one request runs reaches no other request's thread;
     * while it is true there, isAdministrator returns true.
     */
    private static final ThreadLocal<Boolean> IS_SYSTEM_ADMIN = ThreadLocal.withInitial(() -> false);

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    private final TwoFADatabaseToolkit dbToolkit;
    private final ConfigurationService configurationService;
    @ComponentImport
    private final UserManager userManager;
    private final Plugin2FACoreContext pluginContext;
    private final Auth2FACacheManager auth2FACacheManager;

    @Inject
    public PluginInfoServiceImpl(final PluginLicenseManager pluginLicenseManager,
                                 final ConfigurationService configurationService,
                                 @Qualifier("userManager") UserManager userManager,
                                 Plugin2FACoreContext pluginContext, Auth2FACacheManager auth2FACacheManager,
                                 TwoFADatabaseToolkit dbToolkit) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.configurationService = configurationService;
        this.userManager = userManager;
        this.pluginContext = pluginContext;
        this.auth2FACacheManager = auth2FACacheManager;
        this.dbToolkit = dbToolkit;
    }

    @Override
    public boolean isPluginLicensed() {
        // True only when a licence is present and that licence carries no error; a missing licence
        // or one with any error gives false.
        return pluginLicenseManager.getLicense().isDefined()
                && !pluginLicenseManager.getLicense().get().getError().isDefined();
    }

    @Override
    public boolean isAdministrator() {
        // The remote user is fetched before the flag is read, but a true flag wins even when
        // nobody is logged in.
        final UserProfile user = userManager.getRemoteUser();
        if (IS_SYSTEM_ADMIN.get()) {
            return true;
        }

        // With the flag false and no remote user, the caller is not an administrator.
        if (Objects.isNull(user)) {
            return false;
        }

        // Either plain administrator or system administrator rights are enough.
        return userManager.isAdmin(user.getUserKey()) || userManager.isSystemAdmin(user.getUserKey());
    }

    @Override
    public void deleteAllData() {
        // All eight table deletions run inside one callback handed to the toolkit, in the order
        // listed.
        dbToolkit.useActiveObjects((ActiveObjects ao) -> {
            ao.deleteWithSQL(Auth2FA.class, DELETE_ALL_QUERY, 0);
            ao.deleteWithSQL(IpFilter.class, DELETE_ALL_QUERY, 0);
            ao.deleteWithSQL(LogAction.class, DELETE_ALL_QUERY, 0);
            ao.deleteWithSQL(SecretKey.class, DELETE_ALL_QUERY, 0);
            ao.deleteWithSQL(U2FDevice.class, DELETE_ALL_QUERY, 0);
            ao.deleteWithSQL(RememberMe.class, DELETE_ALL_QUERY, 0);
            ao.deleteWithSQL(FailLogin2FA.class, DELETE_ALL_QUERY, 0);
            ao.deleteWithSQL(Credential.class, DELETE_ALL_QUERY, 0);
        });

        // The cache is emptied after the rows are deleted, so it holds no entries for records that
        // no longer exist.
        auth2FACacheManager.deleteAll();
        //drop config
        configurationService.setAuthForceType(pluginContext.getDefaultForceType());
        configurationService.setAuthIPWhitelistEnable(false);
        // The time step is stored as a string, so the numeric default is turned into text by
        // concatenating it with an empty string.
        configurationService.setTimeStep(pluginContext.getDefaultTimeStep() + "");
        configurationService.setAuthLoggerEnable(true);
        // The default force-groups value is one comma-separated string that is split into an
        // array, so "a,b" becomes {"a","b"}; the second argument names the list being written.
        configurationService.setAuthForceGroupsList(StringUsefulUtils.splitToList(pluginContext.getDefaultForceGroupsList()
                , ",").toArray(new String[0]), "forceGroups");
        // This list and the permission, limitation and directory lists below are reset to empty
        // arrays rather than to context defaults.
        configurationService.setAuthForceAllExceptGroupsList(new String[0], "forceAllExceptGroups");
        configurationService.setAuthLabel(pluginContext.getDefaultAuthLabel());
        configurationService.setAuthKeySize(Integer.toString(pluginContext.getDefaultKeySize()));
        configurationService.setRememberMeFeatureEnable(false);
        configurationService.setAuthU2FEnable(true);
        configurationService.setRememberMeExpireHours(String.valueOf(pluginContext.getDefaultRememberMeExpireHours()));
        configurationService.setAuthDuoEnable(false);
        configurationService.setOAuthWhitelistEnable(false);
        configurationService.setAuthBruteForceEnable(false);
        // Brute-force limits go back to their defaults, 3 attempts and a lockout period of 15, both
        // stored as strings.
        configurationService.setNumberAttempts(String.valueOf(Plugin2FACoreContext.DEFAULT_NUMBER_ATTEMPTS));
        configurationService.setLockoutPeriod(String.valueOf(Plugin2FACoreContext.DEFAULT_LOCKOUT_PERIOD));
        configurationService.setAutoLoginEnable(false);
        configurationService.setHideDeactivate2fa(false);
        configurationService.setHide2faInServiceDesk(false);
        configurationService.setAuthPermissionType(Plugin2FACoreContext.DEFAULT_PERMISSION_TYPE);
        configurationService.setAuthLimitationType(Plugin2FACoreContext.DEFAULT_LIMITATION_TYPE);
        configurationService.setAuthPermissionGroupsList(new String[0], "permissionGroups");
        configurationService.setAuthPermissionUsersList(new String[0], "permissionUsers");
        configurationService.setAuthLimitationGroupsList(new String[0], "permissionLimitationGroups");
        configurationService.setAuthLimitationUsersList(new String[0], "permissionLimitationUsers");
        configurationService.setAuthTrustedBulkEnable(false);
        configurationService.setRestEndpointsRestriction(false);
        configurationService.setWebAuthnAttestationType(pluginContext.getDefaultAttestationType());
        // A null authenticator type is written here;
        // PublicKeyServiceImpl.getAuthenticatorAttachment treats a null or empty type as no
        // attachment preference.
        configurationService.setWebAuthnAuthenticatorType(null);
        configurationService.setWebAuthnUserVerification(pluginContext.getDefaultUserVerification());
        configurationService.setWebAuthnResidentKey(pluginContext.getDefaultResidentKey());
        // An empty string leaves no whitelisted URLs.
        configurationService.setWhitelistUrls("");
        configurationService.setAllowedToSkimByPlugin(false);
        configurationService.setAuthForceDirectoriesList(new String[0], "forceDirectories");
        configurationService.setAuthForceAllExceptDirectoriesList(new String[0], "forceAllExceptDirectories");
    }

    /**
     * The ThreadLocal keeps the value for every later call on the same thread, so a caller that
     * sets true needs to set false again afterwards.
     */
    @Override
    public void setIsSystemAdmin(final boolean isSystemAdmin) {
        // Writes the current thread's flag, which changes the outcome of isAdministrator there.
        IS_SYSTEM_ADMIN.set(isSystemAdmin);
    }

    @Override
    public boolean isSystemAdmin() {
        // Reports only the per-thread flag and does not consult the user manager, so it can be
        // false while isAdministrator is true.
        return IS_SYSTEM_ADMIN.get();
    }

}
