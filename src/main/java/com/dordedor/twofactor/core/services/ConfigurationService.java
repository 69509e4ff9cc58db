/*
 * Contract for reading and writing the two-factor admin settings. It covers key size, label and
 * step for secrets, and forcing, permission and limitation rules by group, user or directory. It
 * also covers remember-me, brute-force lockout, Duo, U2F and WebAuthn options, and URL whitelists.
 * Numeric values go in as strings and come back as int or Long, and lists come back as string
 * arrays. saveAdminConfiguration takes them all at once as a ConfigDTO.
 */
package com.dordedor.twofactor.core.services;

import com.dordedor.twofactor.core.dtolayer.dtos.ConfigDTO;
import com.atlassian.activeobjects.tx.Transactional;

import javax.servlet.http.HttpServletRequest;

/**
 * This Active Objects annotation makes each call run in one transaction.
 */
@Transactional
public interface ConfigurationService {
    /**
     * These three return the kinds of value Totp.build takes: key size, label and step in seconds.
     */
    int getAuthKeySize() ;
    String getAuthLabel();
    Long getTimeStep();
    String[] getAuthForceGroupsList();
    String[] getAuthForceAllExceptGroupsList();
    String getAuthForceType();
    int getRememberMeExpireHours();
    boolean getAuthLoggerEnable();
    boolean getAuthIPWhitelistEnable();
    boolean getAuthU2FEnable();
    boolean getRememberMeFeatureEnable();
    boolean getAuthDuoEnable();
    boolean getOAuthWhitelistEnable();
    boolean getAuthBruteForceEnable();
    /**
     * Brute-force limits: the number of attempts allowed and the lockout period, both set from
     * strings.
     */
    int getNumberAttempts();
    int getLockoutPeriod();
    boolean getAutoLoginEnable();
    boolean getHideDeactivate2fa();
    boolean getHide2faInServiceDesk();

    /**
     * Permission rules and limitation rules each have a type plus a groups list and a users list,
     * like the force rules.
     */
    String getAuthPermissionType();
    String getAuthLimitationType();
    String[] getAuthPermissionGroupsList();
    String[] getAuthPermissionUsersList();
    String[] getAuthLimitationGroupsList();
    String[] getAuthLimitationUsersList();


    boolean getAuthTrustedBulkEnable();
    boolean getRestEndpointsRestriction();

    String[] getAuthForceDirectoriesList();
    String[] getAuthForceAllExceptDirectoriesList();
    boolean getAllowedToSkimByPlugin();


    void setAuthKeySize(String keySize);

    void setAuthLabel(String label);

    /**
     * The string holds seconds and is read back through getTimeStep as a Long.
     */
    void setTimeStep(String seconds);

    /**
     * Every list setter takes the array together with the chosen type, and stores the list only
     * when that type is the list's own.
     */
    void setAuthForceGroupsList(String[] groupsList, String forceType);

    void setAuthForceAllExceptGroupsList(String[] groupsList, String forceType);

    void setAuthForceType(String type);

    void setRememberMeExpireHours(String hours);

    void setAuthLoggerEnable(boolean loggerEnable);

    void setAuthIPWhitelistEnable(boolean ipWhitelistEnable);

    void setAuthU2FEnable(boolean u2fEnable);

    void setRememberMeFeatureEnable(boolean rememberMeFeatureEnable);

    void setAuthDuoEnable(boolean duoEnable);

    void setOAuthWhitelistEnable(boolean enable);

    void setAuthBruteForceEnable(boolean bruteForceEnable);

    void setNumberAttempts(String numberAttempts);

    void setLockoutPeriod(String lockoutPeriod);

    void setHideDeactivate2fa(boolean hide2faDeactivate);
    void setHide2faInServiceDesk(boolean hide2faInServiceDesk);

    void setAutoLoginEnable(boolean autoLoginEnable);

    void setAuthPermissionType(String permissionType);
    void setAuthLimitationType(String limitationType);

    void setAuthPermissionGroupsList(String[] permissionGroupsList, String permissionType);
    void setAuthPermissionUsersList(String[] permissionUsersList, String permissionType);
    void setAuthLimitationGroupsList(String[] limitationGroupsList, String limitationType);
    void setAuthLimitationUsersList(String[] limitationUsersList, String limitationType);

    void setAuthTrustedBulkEnable(boolean trustedBulkEnable);
    void setRestEndpointsRestriction(boolean isEnabled);

    /**
     * Besides settings, this answers whether the client of the request falls in the IP whitelist.
     */
    boolean isUserInIpWhitelist(HttpServletRequest request);

    void saveAdminConfiguration(ConfigDTO data);


    String getWebAuthnAttestationType();
    void setWebAuthnAttestationType(String webAuthnAttestationType);
    boolean getWebAuthnResidentKey();
    String getWebAuthnAuthenticatorType();
    void setWebAuthnAuthenticatorType(String webAuthnAuthenticatorType);
    String getWebAuthnUserVerification();
    void setWebAuthnUserVerification(String webAuthnUserVerification);
    void setWebAuthnResidentKey(boolean webAuthnResidentKey);
    /**
     * The resident-key flag can be set from a boolean or from a string.
     */
    void setWebAuthnResidentKey(String webAuthnResidentKey);

    /**
     * URLs are written as one string and read back by getWhitelistUrls as an array.
     */
    void setWhitelistUrls(String urls);
    String[] getWhitelistUrls();

    void setAuthForceDirectoriesList(String[] directoriesList, String forceType);
    void setAuthForceAllExceptDirectoriesList(String[] directoriesList, String forceType);
    void setAllowedToSkimByPlugin(boolean allowedToSkimByPlugin);
}
