/*
 * Stores and reads the plugin's admin settings as text values in the global plugin settings store,
 * one fixed key per setting. Getters read a key through loadSettingPlugin or
 * loadSettingPluginBoolean, and both write the caller's default back when the key is absent.
 * Numeric getters fall back to their default when the stored text will not parse, and list getters
 * split comma-joined text. Setters write text directly, but each list setter writes only when its
 * type argument selects that list. saveAdminConfiguration drives the setters in one pass from a
 * ConfigDTO, whitelist URLs are served from an in-memory cache that setWhitelistUrls keeps in
 * step, and isUserInIpWhitelist checks a request against the stored IP filters.
 */
package com.dordedor.twofactor.core.services.impl;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.dordedor.twofactor.core.dtolayer.dtos.ConfigDTO;
import com.dordedor.twofactor.core.model.IpValidator;
import com.dordedor.twofactor.core.model.entities.IpFilter;
import com.dordedor.twofactor.core.model.entities.cache.wraper.WhitelistUrlsCacheWrapper;
import com.dordedor.twofactor.core.model.exceptions.ParseIPException;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.utils.StringUsefulUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Arrays;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ConfigurationServiceImpl implements ConfigurationService {


    /**
     * Global settings handle shared by every getter and setter; values go in and come out as
     * Strings, so booleans and numbers are converted at each boundary. A getter and its setter
     * must use the same key string (for example authIpWhitelistEnable, whose casing differs from
     * the method names).
     */
    protected final PluginSettings ps;
    protected final IpFilterService ipFilterService;
    protected final Plugin2FACoreContext pluginContext;
    /**
     * Holds the parsed whitelist URLs so getWhitelistUrls does not read the store; within this
     * class it is filled only in the constructor and in setWhitelistUrls.
     */
    protected final WhitelistUrlsCacheWrapper cachedWhitelistUrls;

    private static final Logger log = LoggerFactory.getLogger(ConfigurationServiceImpl.class);



    @Inject
    public ConfigurationServiceImpl(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                    IpFilterService ipFilterService,
                                    Plugin2FACoreContext pluginContext) {
        // Global rather than per-project settings, so every value here applies to the whole
        // instance.
        this.ps = pluginSettingsFactory.createGlobalSettings();
        this.ipFilterService = ipFilterService;
        this.pluginContext = pluginContext;

        // The cache must exist before the next line fills it; loadSettingPlugin writes an empty
        // string under whitelistUrls if the key was missing, so the key is present after
        // construction.
        cachedWhitelistUrls = new WhitelistUrlsCacheWrapper();
        this.cachedWhitelistUrls.cacheUpdatedWhitelistUrls(loadSettingPlugin("whitelistUrls",""));
    }



    @Override
    public int getAuthKeySize() {
        try {
            // The default int is turned into text so it can be written back when the key is
            // missing; stored text such as "abc" throws here and the catch returns the int default
            // instead.
            return Integer.parseInt(loadSettingPlugin("authKeySize",pluginContext.getDefaultKeySize()+""));
        } catch (NumberFormatException e) {
            return pluginContext.getDefaultKeySize();
        }
    }

    @Override
    public String getAuthLabel() {
        return loadSettingPlugin("authLabel",pluginContext.getDefaultAuthLabel());
    }

    @Override
    public Long getTimeStep() {
        try {
            // Stored text is parsed as a long, so a value like "30" gives 30L; unparsable text
            // falls through to the catch.
            return Long.parseLong(loadSettingPlugin("authTimeStep",pluginContext.getDefaultTimeStep()+""));
        } catch (NumberFormatException e) {
            // The default arrives as an int and is widened as unsigned, so a non-negative default
            // such as 30 becomes 30L unchanged.
            return Integer.toUnsignedLong(pluginContext.getDefaultTimeStep());
        }
    }

    @Override
    public String[] getAuthForceGroupsList() {
        // Unlike the list getters that use loadArraySettingPlugin, this splits whatever text is
        // stored, so an empty stored value yields a one-element array holding an empty string
        // rather than an empty array.
        return loadSettingPlugin("authForceGroupsList",pluginContext.getDefaultForceGroupsList()).split(",");
    }

    @Override
    public String[] getAuthForceAllExceptGroupsList() {
        // Goes through loadArraySettingPlugin, which never writes a default back, so the key stays
        // absent until the matching setter stores it.
        return loadArraySettingPlugin("authForceAllExceptGroupsList",new String[0]);
    }

    @Override
    public String getAuthForceType() {
        return loadSettingPlugin("authForceType",pluginContext.getDefaultForceType());
    }

    @Override
    public int getRememberMeExpireHours() {
        try {
            return Integer.parseInt(loadSettingPlugin("rememberMeExpireHours", pluginContext.getDefaultRememberMeExpireHours()+""));
        } catch (NumberFormatException e) {
            return pluginContext.getDefaultRememberMeExpireHours();
        }
    }

    @Override
    public boolean getAuthLoggerEnable() {
        // Defaults to true when the key is absent, so logging is on for a fresh install and the
        // value "true" is written back on first read.
        return loadSettingPluginBoolean("authLoggerEnable",true);
    }

    @Override
    public boolean getAuthIPWhitelistEnable() {
        // Defaults to false; isUserInIpWhitelist reads this first and does no filter matching
        // while it is false.
        return loadSettingPluginBoolean("authIpWhitelistEnable",false);
    }

    @Override
    public boolean getAuthU2FEnable() {
        return loadSettingPluginBoolean("authU2FEnable",true);
    }

    @Override
    public boolean getRememberMeFeatureEnable() {
        return loadSettingPluginBoolean("authRememberMeEnable",false);
    }

    @Override
    public boolean getAuthDuoEnable() {
        return loadSettingPluginBoolean("authDuoEnable",false);
    }

    @Override
    public boolean getOAuthWhitelistEnable() {
        return loadSettingPluginBoolean("oauthWhitelistEnable",false);
    }

    @Override
    public boolean getAuthBruteForceEnable() {
        return loadSettingPluginBoolean("authBruteForceEnable",false);
    }

    @Override
    public int getNumberAttempts() {
        try {
            // The default appears twice, as text for write-back and as an int for the parse
            // fallback, both from the same constant.
            return Integer.parseInt(loadSettingPlugin("numberAttempts", String.valueOf(Plugin2FACoreContext.DEFAULT_NUMBER_ATTEMPTS)));
        } catch (NumberFormatException e) {
            return Plugin2FACoreContext.DEFAULT_NUMBER_ATTEMPTS;
        }
    }

    @Override
    public int getLockoutPeriod() {
        try {
            // As with numberAttempts, the text and int defaults come from one constant.
            return Integer.parseInt(loadSettingPlugin("lockoutPeriod", String.valueOf(Plugin2FACoreContext.DEFAULT_LOCKOUT_PERIOD)));
        } catch (NumberFormatException e) {
            return Plugin2FACoreContext.DEFAULT_LOCKOUT_PERIOD;
        }
    }

    @Override
    public boolean getAutoLoginEnable() {
        return loadSettingPluginBoolean("autoLoginEnable",false);
    }

    @Override
    public boolean getHideDeactivate2fa() {
        return loadSettingPluginBoolean("hideDeactivate2fa",false);
    }

    @Override
    public boolean getHide2faInServiceDesk() {
        return loadSettingPluginBoolean("hide2faInServiceDesk",false);
    }

    @Override
    public String getAuthPermissionType() {
        // Default comes from a constant on the context class rather than from the injected context
        // instance.
        return loadSettingPlugin("authPermissionType",Plugin2FACoreContext.DEFAULT_PERMISSION_TYPE);
    }

    @Override
    public String getAuthLimitationType() {
        return loadSettingPlugin("permissionLimitationType",Plugin2FACoreContext.DEFAULT_LIMITATION_TYPE);
    }

    @Override
    public String[] getAuthPermissionGroupsList() {
        return loadArraySettingPlugin("authPermissionGroupsList",new String[0]);
    }

    @Override
    public String[] getAuthPermissionUsersList() {
        return loadArraySettingPlugin("authPermissionUsersList",new String[0]);

    }


    @Override
    public String[] getAuthLimitationGroupsList() {
        return loadArraySettingPlugin("limitationGroupsList", new String[0]);
    }

    @Override
    public String[] getAuthLimitationUsersList() {
        return loadArraySettingPlugin("limitationUsersList", new String[0]);
    }


    @Override
    public boolean getAuthTrustedBulkEnable() {
        return loadSettingPluginBoolean("authTrustedBulkEnable",false);
    }

    @Override
    public boolean getRestEndpointsRestriction() {
        return loadSettingPluginBoolean("restEndpointsRestriction",false);
    }

    @Override
    public void setAuthKeySize(String authKeySize) {
        // Stored as given with no validation; getAuthKeySize is where bad text is caught, by
        // falling back to the default.
        ps.put("authKeySize", authKeySize);
    }

    @Override
    public void setAuthLabel(String authLabel) {
        ps.put("authLabel", authLabel);
    }

    @Override
    public void setTimeStep(String timeStep) {
        ps.put("authTimeStep", timeStep);
    }

    @Override
    public void setAuthForceGroupsList(String[] authForceGroupsList, String forceType) {
        // A null list is stored as an empty list, like the other list setters.
        if (Objects.isNull(authForceGroupsList)){
            authForceGroupsList = new String[0];
        }
        // The list is joined before the type check, so the join runs even when nothing is stored;
        // forceType must not be null because equals is called on it.
        String groups = StringUsefulUtils.getComaSplitStringFromList(Arrays.asList(authForceGroupsList));

        // Only the list matching the chosen force type is written; for any other type the
        // previously stored list is left untouched rather than cleared.
        if (forceType.equals("forceGroups"))
            ps.put("authForceGroupsList", groups);
    }

    @Override
    public void setAuthForceAllExceptGroupsList(String[] authForceAllExceptGroupsList, String forceType) {
        if (Objects.isNull(authForceAllExceptGroupsList)){
            authForceAllExceptGroupsList = new String[0];
        }
        String groups = StringUsefulUtils.getComaSplitStringFromList(Arrays.asList(authForceAllExceptGroupsList));

        if (forceType.equals("forceAllExceptGroups"))
            ps.put("authForceAllExceptGroupsList", groups);
    }

    @Override
    public void setAuthForceType(String authForceType) {
        ps.put("authForceType", authForceType);
    }

    @Override
    public void setRememberMeExpireHours(String rememberMeExpireHours) {
        ps.put("rememberMeExpireHours",rememberMeExpireHours);
    }

    @Override
    public void setAuthLoggerEnable(boolean authLoggerEnable) {
        ps.put("authLoggerEnable",Boolean.toString(authLoggerEnable));
    }

    @Override
    public void setAuthIPWhitelistEnable(boolean authIPWhitelistEnable) {
        ps.put("authIpWhitelistEnable",Boolean.toString(authIPWhitelistEnable));
    }

    @Override
    public void setAuthU2FEnable(boolean authU2FEnable) {
        ps.put("authU2FEnable",Boolean.toString(authU2FEnable));
    }

    @Override
    public void setRememberMeFeatureEnable(boolean rememberMeFeatureEnable) {
        ps.put("authRememberMeEnable",Boolean.toString(rememberMeFeatureEnable));
    }

    @Override
    public void setHideDeactivate2fa(boolean hide) {
        ps.put("hideDeactivate2fa",Boolean.toString(hide));
    }

    @Override
    public void setHide2faInServiceDesk(boolean hide) {
        ps.put("hide2faInServiceDesk", Boolean.toString(hide));

    }


    @Override
    public boolean isUserInIpWhitelist(HttpServletRequest request) {
        // With the whitelist disabled the method returns false without touching the filter
        // service.
        if (getAuthIPWhitelistEnable()) {
            // Filters are tried in turn and the first match returns true; the client address is
            // looked up again for each filter.
            for(IpFilter ipFilter : ipFilterService.getAll())
            {
                try {
                    // The validator is built from the filter's stored address text, and parsing
                    // that text may throw ParseIPException.
                    IpValidator ipValidator = new IpValidator(ipFilter.getIpAddress());
                    if(ipValidator.matches(ipFilterService.getClientIpAddress(request), ipFilter.isLocalIp()))
                    {
                        return true;
                    }
                } catch (ParseIPException e) {
                    // A filter whose address cannot be parsed is logged and skipped, so one bad
                    // entry does not stop later filters from matching.
                    ConfigurationServiceImpl.log.warn("2FA plugin warn: Failed to parse ip address");
                }
            }
        }
        // Reached when the whitelist is disabled, no filters exist, or none matched.
        return false;
    }

    @Override
    public String[] getAuthForceDirectoriesList() {
        return loadArraySettingPlugin("directoriesList", new String[0]);
    }

    @Override
    public String[] getAuthForceAllExceptDirectoriesList() {
        return loadArraySettingPlugin("authForceAllExceptDirectoriesList", new String[0]);
    }

    @Override
    public boolean getAllowedToSkimByPlugin() {
        return loadSettingPluginBoolean("allowedToSkimByPlugin",false);
    }

    @Override
    public void saveAdminConfiguration(ConfigDTO configDTO) {

        // IP filters are replaced first, through the filter service, separately from the plugin
        // settings store.
        this.ipFilterService.overrideWhiteFilters(configDTO.getWhitelistNameSetting(),
                configDTO.getWhitelistIpSetting(),
                configDTO.getWhitelistIpConfig());
        // The force type is written before the list setters, and each list setter is given the
        // same type so only the selected list is persisted.
        this.setAuthForceType(configDTO.getAuthForceType());
        this.setAuthForceGroupsList(configDTO.getAuthForceGroupsList(),configDTO.getAuthForceType());
        this.setAuthForceAllExceptGroupsList(configDTO.getAuthForceAllExceptGroupsList(),
                configDTO.getAuthForceType());
        this.setAuthLabel(configDTO.getAuthLabel());
        // Flags arrive as optional DTO values; any non-null value means enabled and null means
        // disabled, so an unchecked form field turns the feature off.
        this.setAuthLoggerEnable(Objects.nonNull(configDTO.getAuthLoggerEnable()));
        this.setAuthIPWhitelistEnable(Objects.nonNull(configDTO.getAuthIpWhitelistEnable()));
        this.setAuthKeySize(configDTO.getAuthKeySize());
        this.setTimeStep(configDTO.getAuthTimeStep());
        this.setAuthU2FEnable(Objects.nonNull(configDTO.getAuthU2FEnable()));
        this.setRememberMeFeatureEnable(Objects.nonNull(configDTO.getAuthRememberMeEnable()));
        // Expiry hours are saved only when remember-me is enabled; otherwise the earlier stored
        // hours remain.
        if (Objects.nonNull(configDTO.getAuthRememberMeEnable())) {
            this.setRememberMeExpireHours(configDTO.getRememberMeExpireHours());
        }
        this.setAuthDuoEnable(Objects.nonNull(configDTO.getAuthDuoEnable()));
        this.setOAuthWhitelistEnable(Objects.nonNull(configDTO.getOauthWhitelistEnable()));
        this.setAuthBruteForceEnable(Objects.nonNull(configDTO.getAuthBruteForceEnable()));
        // Attempts and lockout period are stored as raw text; their getters return the context
        // defaults if the text is not a valid int.
        this.setNumberAttempts(configDTO.getNumberAttempts());
        this.setLockoutPeriod(configDTO.getLockoutPeriod());
        this.setHideDeactivate2fa(Objects.nonNull(configDTO.getHideDeactivate2fa()));
        this.setHide2faInServiceDesk(Objects.nonNull(configDTO.getHide2faInServiceDesk()));
        this.setAutoLoginEnable(Objects.nonNull(configDTO.getAutoLoginEnable()));
        // Permission and limitation types are stored before their lists for the same reason as the
        // force type: each list setter stores only when its type matches.
        this.setAuthPermissionType(configDTO.getAuthPermissionType());
        this.setAuthLimitationType(configDTO.getPermissionLimitationType());
        this.setAuthPermissionGroupsList(configDTO.getAuthPermissionGroupsList(),
                configDTO.getAuthPermissionType());
        this.setAuthPermissionUsersList(configDTO.getAuthPermissionUsersList(),
                configDTO.getAuthPermissionType());


        this.setAuthLimitationGroupsList(configDTO.getLimitationGroupsList(),
                configDTO.getPermissionLimitationType());
        this.setAuthLimitationUsersList(configDTO.getLimitationUsersList(),
                configDTO.getPermissionLimitationType());

        this.setAuthTrustedBulkEnable(Objects.nonNull(configDTO.getAuthTrustedBulkEnable()));
        this.setRestEndpointsRestriction(Objects.nonNull(configDTO.getRestEndpointsRestriction()));
        this.setWebAuthnAttestationType(configDTO.getWebAuthnAttestationType());
        this.setWebAuthnAuthenticatorType(configDTO.getWebAuthnAuthenticatorType());
        this.setWebAuthnUserVerification(configDTO.getWebAuthnUserVerification());
        // Passes a primitive boolean, which goes through the overload that converts it to text.
        this.setWebAuthnResidentKey(configDTO.isWebAuthnResidentKey());
        // The URL text is trimmed before storage, so getWhitelistUrls() on the DTO must not return
        // null here.
        this.setWhitelistUrls(configDTO.getWhitelistUrls().trim());
        // Directory lists follow the same rule as group lists, keyed on the force type values
        // forceDirectories and forceAllExceptDirectories.
        this.setAuthForceDirectoriesList(configDTO.getDirectoriesList(), configDTO.getAuthForceType());
        this.setAuthForceAllExceptDirectoriesList(configDTO.getAuthForceAllExceptDirectoriesList(),
                configDTO.getAuthForceType());
        this.setAllowedToSkimByPlugin(Objects.nonNull(configDTO.getAllowedToSkimByPlugin()));
    }


    @Override
    public void setAuthDuoEnable(boolean authDuoEnable) {
        ps.put("authDuoEnable",Boolean.toString(authDuoEnable));
    }

    @Override
    public void setOAuthWhitelistEnable(boolean oAuthWhitelistEnable) {
        ps.put("oauthWhitelistEnable",Boolean.toString(oAuthWhitelistEnable));
    }

    @Override
    public void setAuthBruteForceEnable(boolean enable) {
        ps.put("authBruteForceEnable",Boolean.toString(enable));

    }

    @Override
    public void setNumberAttempts(String numberAttempts) {
        ps.put("numberAttempts", numberAttempts);

    }

    @Override
    public void setLockoutPeriod(String lockoutPeriod) {
        ps.put("lockoutPeriod", lockoutPeriod);
    }

    @Override
    public void setAutoLoginEnable(boolean autoLoginEnable) {
        ps.put("autoLoginEnable",Boolean.toString(autoLoginEnable));
    }

    @Override
    public void setAuthPermissionType(String authPermissionType) {
        ps.put("authPermissionType",authPermissionType);
    }



    @Override
    public void setAuthLimitationType(String authLimitationType) {
        ps.put("permissionLimitationType",authLimitationType);
    }

    @Override
    public void setAuthPermissionGroupsList(String[] authPermissionGroupsList, String permissionType) {
        if (Objects.isNull(authPermissionGroupsList)){
            authPermissionGroupsList = new String[0];
        }
        String groups = StringUsefulUtils.getComaSplitStringFromList(Arrays.asList(authPermissionGroupsList));
        // Users and groups are alternatives: the groups list is stored only for permissionGroups
        // and the users list only for permissionUsers.
        if (permissionType.equals("permissionGroups"))
            ps.put("authPermissionGroupsList", groups);
    }

    @Override
    public void setAuthPermissionUsersList(String[] authPermissionUsersList, String permissionType) {
        if (Objects.isNull(authPermissionUsersList)){
            authPermissionUsersList = new String[0];
        }
        String users = StringUsefulUtils.getComaSplitStringFromList(Arrays.asList(authPermissionUsersList));
        if (permissionType.equals("permissionUsers"))
            ps.put("authPermissionUsersList", users);
    }

    @Override
    public void setAuthLimitationGroupsList(String[] authLimitationGroupsList, String permissionType) {

        if (Objects.isNull(authLimitationGroupsList)){
            authLimitationGroupsList = new String[0];
        }
        String groups = StringUsefulUtils.getComaSplitStringFromList(Arrays.asList(authLimitationGroupsList));
        // Limitation lists use their own type values, permissionLimitationGroups and
        // permissionLimitationUsers, carried in the same parameter name as the permission setters.
        if (permissionType.equals("permissionLimitationGroups"))
            ps.put("limitationGroupsList", groups);
    }

    @Override
    public void setAuthLimitationUsersList(String[] authLimitationUsersList, String permissionType) {
        if (Objects.isNull(authLimitationUsersList)){
            authLimitationUsersList = new String[0];
        }
        String users = StringUsefulUtils.getComaSplitStringFromList(Arrays.asList(authLimitationUsersList));
        if (permissionType.equals("permissionLimitationUsers"))
            ps.put("limitationUsersList", users);
    }

    @Override
    public void setAuthTrustedBulkEnable(boolean authTrustedBulkEnable) {
        ps.put("authTrustedBulkEnable",Boolean.toString(authTrustedBulkEnable));
    }

    @Override
    public void setRestEndpointsRestriction(boolean endpointsRestriction) {
        ps.put("restEndpointsRestriction", Boolean.toString(endpointsRestriction));
    }

    protected String[] loadArraySettingPlugin(String settingName, String[] defaultValue) {
        // Reads only; unlike loadSettingPlugin, a missing key is not written back with the
        // default.
        String settingResult = (String) ps.get(settingName);
        // Both a missing key and an empty string return the caller's default, so an empty stored
        // list gives an empty array.
        if (Objects.isNull(settingResult) || settingResult.isEmpty())
        {
            return defaultValue;
        }
        else
        {
            // Splits on commas with no trimming, so "a,b" gives ["a","b"], "a, b" keeps the
            // leading space in " b", and trailing empty parts are dropped by String.split.
            return settingResult.split(",");
        }
    }

    @Override
    public String getWebAuthnAttestationType() {
        return loadSettingPlugin("webAuthnAttestationType",pluginContext.getDefaultAttestationType());
    }

    @Override
    public void setWebAuthnAttestationType(String type) {
        ps.put("webAuthnAttestationType", type);
    }

    @Override
    public String getWebAuthnAuthenticatorType() {
        // No default here, so a missing key returns null to the caller.
        return loadSettingPlugin("webAuthnAuthenticatorType", null);
    }

    @Override
    public void setWebAuthnAuthenticatorType(String type) {
        ps.put("webAuthnAuthenticatorType", type);
    }

    @Override
    public String getWebAuthnUserVerification() {
        return loadSettingPlugin("webAuthnUserVerification", pluginContext.getDefaultUserVerification());
    }

    @Override
    public void setWebAuthnUserVerification(String value) {
        ps.put("webAuthnUserVerification", value);
    }

    @Override
    public boolean getWebAuthnResidentKey() {
        // The context supplies the default as text, which is parsed first; anything other than
        // "true" in any letter case becomes false.
        return loadSettingPluginBoolean("webAuthnResidentKey", Boolean.parseBoolean(pluginContext.getDefaultResidentKey()));
    }

    @Override
    public void setWebAuthnResidentKey(boolean use) {
        // Converts to "true" or "false" and delegates, so both overloads store under the same key.
        setWebAuthnResidentKey(Boolean.toString(use));
    }

    @Override
    public void setWebAuthnResidentKey(String use) {
        ps.put("webAuthnResidentKey", use);
    }

    @Override
    public void setWhitelistUrls(String whitelistUrls) {
        // The store is written before the cache so the cache is refreshed only after the new value
        // has been saved.
        ps.put("whitelistUrls", whitelistUrls);
        this.cachedWhitelistUrls.cacheUpdatedWhitelistUrls(whitelistUrls);
    }

    @Override
    public String[] getWhitelistUrls() {
        // Served from the cache, never from the store, so the result reflects the last value set
        // through this class or loaded at construction.
        return cachedWhitelistUrls.getWhitelistUrls();
    }

    @Override
    public void setAuthForceDirectoriesList(String[] authForceDirectoriesList, String forceType) {
        if (Objects.isNull(authForceDirectoriesList)){
            authForceDirectoriesList = new String[0];
        }
        String groups = StringUsefulUtils.getComaSplitStringFromList(Arrays.asList(authForceDirectoriesList));

        // Directory lists are stored only when the force type selects them; otherwise the previous
        // value stays.
        if (forceType.equals("forceDirectories")){
            ps.put("directoriesList", groups);
        }
    }

    @Override
    public void setAuthForceAllExceptDirectoriesList(String[] authForceAllExceptDirectoriesList, String forceType) {
        if (Objects.isNull(authForceAllExceptDirectoriesList)){
            authForceAllExceptDirectoriesList = new String[0];
        }
        String groups = StringUsefulUtils.getComaSplitStringFromList(Arrays.asList(authForceAllExceptDirectoriesList));

        if (forceType.equals("forceAllExceptDirectories")){
            ps.put("authForceAllExceptDirectoriesList", groups);
        }
    }

    @Override
    public void setAllowedToSkimByPlugin(boolean allowedToSkimByPlugin) {
        ps.put("allowedToSkimByPlugin", Boolean.toString(allowedToSkimByPlugin));
    }

    /**
     * Loads a setting variable for the plugin, given the specified name.
     *
     * @param settingName  String representing the name of the variable to be loaded
     * @param defaultValue String representing the default value that this variable will take, if it will be initialized
     * @return String representing the value of the variable with the given <i>settingName</i>
     */
    protected String loadSettingPlugin(String settingName, String defaultValue) {
        // Only a missing key counts as unset; an empty stored string is returned as is.
        String settingResult = (String) ps.get(settingName);
        if (Objects.isNull(settingResult))
        {

            try {
                // The default is written back so the key exists on later reads; any failure of the
                // write is swallowed and the default is still returned.
                ps.put(settingName, defaultValue);
            } catch (Exception ignored) {
            }
            // Returns the caller's default even if the write failed, so callers always get a value
            // for this read.
            return defaultValue;
        }
        return settingResult;
    }

    /**
     * Loads a setting variable for the plugin, given the specified name.
     *
     * @param settingName    String representing the name of the variable to be loaded
     * @param defaultSetting boolean representing the default value that this variable will take, if it will be initialized
     * @return True or false, depending on the chosen option
     */
    protected boolean loadSettingPluginBoolean(String settingName, boolean defaultSetting) {
        String settingResult = (String) ps.get(settingName);

        // Prepared as text because the store holds Strings and the default may need to be written
        // back.
        String defaultValue = Boolean.toString(defaultSetting);

        if (Objects.isNull(settingResult))
        {
            try {

                // As in loadSettingPlugin, the default is persisted on first read and a failed
                // write is ignored.
                ps.put(settingName, defaultValue);
            } catch (Exception ignored) {
            }
            return defaultSetting;
        }
        // Only a case-insensitive "true" yields true; any other stored text, including an empty
        // string, yields false rather than the default.
        return Boolean.parseBoolean(settingResult);
    }

}
