/*
 * Gathers the string names used as keys for plugin settings and parameters into public constants;
 * the class has no state or logic.
 */
package com.dordedor.twofactor.core.model;

public class ConfigurationMapper {
    /**
     * atl_token is the name Atlassian products give their XSRF token request parameter.
     */
    public static final String ATL_TOKEN = "atl_token";

    /**
     * Lookups match on the string value, not the Java name, so changing a value changes the key a
     * caller reads or writes; every value here is distinct, and two equal values would address one
     * key.
     */
    public static final String AUTH_KEY_SIZE = "authKeySize";
    public static final String AUTH_LABEL = "authLabel";
    public static final String AUTH_TIME_STEP = "authTimeStep";

    public static final String AUTH_FORCE_TYPE = "authForceType";
    public static final String AUTH_FORCE_GROUPS_LIST = "authForceGroupsList";
    public static final String AUTH_FORCE_ALL_EXCEPT_GROUPS_LIST = "authForceAllExceptGroupsList";
    public static final String AUTH_LOGGER_ENABLE = "authLoggerEnable";
    public static final String AUTH_IP_WHITELIST_ENABLE = "authIpWhitelistEnable";
    public static final String AUTH_U2F_ENABLE = "authU2FEnable";
    public static final String AUTH_REMEMBER_ME_ENABLE = "authRememberMeEnable";
    public static final String REMEMBER_ME_EXPIRE_HOURS = "rememberMeExpireHours";
    /**
     * FORCE_GROUPS and FORCE_ALL_EXCEPT_GROUPS differ from the list keys above only by the auth
     * prefix and the List suffix, so use the constants rather than typed text to avoid mixing them
     * up.
     */
    public static final String FORCE_GROUPS = "forceGroups";
    public static final String FORCE_ALL_EXCEPT_GROUPS = "forceAllExceptGroups";
    public static final String FORCE_ALL = "forceAll";
    public static final String FORCE_NONE = "forceNone";
    public static final String AUTH_DUO_ENABLE = "authDuoEnable";
    /**
     * The value drops the auth prefix that its Java name has, so searching for authOauth finds
     * nothing.
     */
    public static final String AUTH_OAUTH_WHITELIST_ENABLE = "oauthWhitelistEnable";

    public static final String AUTH_BRUTE_FORCE_ENABLE = "authBruteForceEnable";
    public static final String NUMBER_ATTEMPTS = "numberAttempts";
    public static final String LOCKOUT_PERIOD = "lockoutPeriod";
    public static final String AUTO_LOGIN_ENABLE = "autoLoginEnable";


    public static final String HIDE_DEACTIVATE_2FA = "hideDeactivate2fa";
    public static final String HIDE_2FA_IN_SERVICE_DESK = "hide2faInServiceDesk";
    public static final String BULK_RESET_ALL = "resetAll";
    public static final String BULK_RESET_GROUPS = "resetGroups";
    public static final String BULK_RESET_ALL_EXCEPT_GROUPS_LIST = "restAllExceptGroups";

    public static final String AUTH_PERMISSION_TYPE = "authPermissionType";
    /**
     * Its value starts with permissionLimitation while the two limitation list keys below start
     * with limitation, so this group does not share one prefix.
     */
    public static final String AUTH_LIMITATION_TYPE = "permissionLimitationType";
    public static final String AUTH_PERMISSION_GROUPS_LIST = "authPermissionGroupsList";
    public static final String AUTH_PERMISSION_USERS_LIST = "authPermissionUsersList";
    public static final String AUTH_LIMITATION_GROUPS_LIST = "limitationGroupsList";
    public static final String AUTH_LIMITATION_USERS_LIST = "limitationUsersList";

    public static final String AUTH_TRUSTED_BULK_ENABLE = "authTrustedBulkEnable";
    public static final String REST_ENDPOINTS_RESTRICTION = "restEndpointsRestriction";
    public static final String PERMISSION_NONE = "permissionNone";
    public static final String PERMISSION_USERS = "permissionUsers";
    public static final String PERMISSION_GROUPS = "permissionGroups";
    /**
     * These share the permissionLimitation prefix with the type key, not the prefix of the
     * limitation list keys.
     */
    public static final String LIMITATION_USERS = "permissionLimitationUsers";
    public static final String LIMITATION_GROUPS = "permissionLimitationGroups";

    public static final String AUTH_WHITELIST_NAME_SETTING = "whitelistNameSetting";
    public static final String AUTH_WHITELIST_IP_SETTING = "whitelistIpSetting";
    /**
     * The Java name is plural but the value whitelistId is singular.
     */
    public static final String AUTH_WHITELIST_IDS = "whitelistId";
    public static final String AUTH_WHITELIST_IP_CONFIG = "whitelistIpConfig";

    /**
     * The value is just decorator; PLUGIN_KEY, like ATL_TOKEN, uses an underscore instead of camel
     * case.
     */
    public static final String USER_DECORATOR = "decorator";
    public static final String PLUGIN_KEY = "plugin_key";

    public static final String WEB_AUTHN_ATTESTATION_TYPE = "webAuthnAttestationType";
    public static final String WEB_AUTHN_AUTHENTICATOR_TYPE = "webAuthnAuthenticatorType";
    public static final String WEB_AUTHN_USER_VERIFICATION = "webAuthnUserVerification";
    public static final String WEB_AUTHN_RESIDENT_KEY = "webAuthnResidentKey";

    public static final String WHITELIST_URLS = "whitelistUrls";

    /**
     * Its value directoriesList has neither the auth nor the force prefix, unlike
     * authForceAllExceptDirectoriesList below.
     */
    public static final String AUTH_FORCE_DIRECTORIES_LIST = "directoriesList";
    public static final String AUTH_FORCE_ALL_EXCEPT_DIRECTORIES_LIST = "authForceAllExceptDirectoriesList";
    public static final String ALLOWED_TO_SKIM_BY_PLUGIN = "allowedToSkimByPlugin";
    public static final String FORCE_ALL_EXCEPT_DIRECTORIES = "forceAllExceptDirectories";
    public static final String FORCE_DIRECTORIES = "forceDirectories";


}
