/*
 * Loads plugin-wide settings once, at injection time, from the auth-config.properties resource on
 * the current thread's context class loader and keeps them in fields exposed through Lombok
 * getters. Scalar settings are copied or parsed directly from the properties. URL lists are either
 * read as comma-separated properties through getAndHandleAuthConfigProperty or built from fixed
 * paths, and are turned into UrlRecord objects by UrlRecordFactory using the relative base URL
 * from SAL's ApplicationProperties. An I/O failure while reading the file aborts construction with
 * an unchecked MissingResourceException, so no instance exists without the file having been read.
 */
package com.dordedor.twofactor.core;

import com.dordedor.twofactor.core.dtolayer.dtos.wrapper.UrlRecord;
import com.dordedor.twofactor.core.factory.UrlRecordFactory;
import com.dordedor.twofactor.core.utils.UrlUtils;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Named
@Slf4j
public class Plugin2FACoreContext {

    /**
     * These defaults are compile-time constants, unlike the instance fields below, which are
     * filled from the properties file or fixed paths in the constructor.
     */
    public static final int DEFAULT_NUMBER_ATTEMPTS = 3;
    public static final int DEFAULT_LOCKOUT_PERIOD = 15;
    public static final String DEFAULT_PERMISSION_TYPE = "permissionNone";
    public static final String DEFAULT_LIMITATION_TYPE = "permissionLimitationNone";

    /**
     * All fields below are final and assigned only in the constructor; Lombok generates a plain
     * getter for each.
     */
    @Getter
    private final int defaultKeySize;
    @Getter
    private final int defaultTimeStep;
    @Getter
    private final int defaultRememberMeExpireHours;
    @Getter
    private final String pluginKey;
    @Getter
    private final String wrmResources;
    @Getter
    private final String backupFileName;
    @Getter
    private final String userDecorator;
    @Getter
    private final String defaultForceType;
    @Getter
    private final String defaultAuthLabel;
    @Getter
    private final String defaultResidentKey;
    @Getter
    private final String defaultResourcePath;
    @Getter
    private final String deleteUsernameField;
    @Getter
    private final String defaultForceGroupsList;
    @Getter
    private final String defaultAttestationType;
    @Getter
    private final String defaultUserVerification;
    @Getter
    private final ApplicationProperties applicationProperties;
    /**
     * Unlike the other property-driven lists, this one is built with a null base URL.
     */
    @Getter
    private final UrlRecord[] endSecurityUrls;
    @Getter
    private final UrlRecord[] securityPrefixes;
    /**
     * A single record for the plugin's REST root, not an array like the other lists.
     */
    @Getter
    private final UrlRecord defaultBlacklistNotLogged2fa;
    @Getter
    private final UrlRecord[] defaultUrlBlacklistUnlogged;
    @Getter
    private final UrlRecord[] defaultUrlBlacklistUnlogged2fa;
    @Getter
    private final UrlRecord[] whitelistOnForce;
    @Getter
    private final UrlRecord[] whitelistOnOAuthEnabled;
    @Getter
    private final UrlRecord[] whitelistOnUserEnabled2fa;
    @Getter
    private final UrlRecord[] defaultUrlWhitelistContains;
    @Getter
    private final UrlRecord[] defaultUrlWhitelistPrefixes;

    /**
     * Turns one comma-separated property into UrlRecords resolved against baseUrl. For example, a
     * value of "/a,/b" yields two records, "/a" yields one, and a missing key yields an empty
     * array. It never returns null. Items are not trimmed, so "/a, /b" keeps the leading space in
     * the second item.
     */
    private UrlRecord[] getAndHandleAuthConfigProperty(final String key,
                                                       final String baseUrl,
                                                       final Properties pluginProps) {
        final String value = pluginProps.getProperty(key);
        if (value != null) {
            // Without a comma the value is treated as a single entry, so the split is skipped.
            if (value.contains(",")) {
                return Arrays.stream(value.split(","))
                        .map(item -> UrlRecordFactory.autoResolveAndCreateUrlRecord(baseUrl, item))
                        .toArray(UrlRecord[]::new);
            }
            return new UrlRecord[]{UrlRecordFactory.autoResolveAndCreateUrlRecord(baseUrl, value)};
        }
        // Absent keys give an empty array, so callers can iterate without a null check.
        return new UrlRecord[0];
    }

    @Inject
    public Plugin2FACoreContext(final ApplicationProperties applicationProperties) {

        this.applicationProperties = applicationProperties;
        try {
            // The relative form of the base URL is the prefix for every URL record built below, so
            // matching works on request paths rather than full URLs.
            final String relBaseUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE);
            final Properties pluginProps = new Properties();
            // try-with-resources closes the stream even if load fails, and any IOException from
            // loading reaches the catch below.
            try (InputStream configStream = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("auth-config.properties")) {
                pluginProps.load(configStream);
            }

            // parseInt throws NumberFormatException if this key is missing or not numeric; the
            // IOException handler below does not catch that, so construction fails with that
            // exception instead. The same holds for the other two numeric keys.
            this.defaultKeySize = Integer.parseInt(pluginProps.getProperty("default_key_size"));
            this.defaultRememberMeExpireHours = Integer.parseInt(pluginProps.getProperty("default_remember_me_expire_hours"));
            // String settings are copied as-is, so a missing key leaves that field null.
            this.pluginKey = pluginProps.getProperty("plugin_key");
            this.wrmResources = UrlUtils.concatenateUrlParts(relBaseUrl, "/rest/wrm/2.0/resources");
            this.backupFileName = pluginProps.getProperty("backup_codes");
            this.userDecorator = pluginProps.getProperty("user_decorator");
            this.defaultTimeStep = Integer.parseInt(pluginProps.getProperty("default_time_step"));
            this.defaultForceType = pluginProps.getProperty("default_force_type");
            this.defaultAuthLabel = pluginProps.getProperty("default_auth_label");

            this.defaultResidentKey = pluginProps.getProperty("default_resident_key");
            this.defaultResourcePath = pluginProps.getProperty("default_resource_path");
            this.deleteUsernameField = pluginProps.getProperty("delete_username_field");
            this.defaultForceGroupsList = pluginProps.getProperty("default_force_groups_list");
            this.defaultAttestationType = pluginProps.getProperty("default_attestation_type");
            this.defaultUserVerification = pluginProps.getProperty("default_user_verification");

            this.endSecurityUrls = getAndHandleAuthConfigProperty("end_security_urls", null, pluginProps);
            this.securityPrefixes = getAndHandleAuthConfigProperty("security_prefixes", relBaseUrl, pluginProps);
            // Built with createUrlRecord rather than the auto-resolving variant, so this path is
            // not run through automatic type resolution.
            this.defaultBlacklistNotLogged2fa = UrlRecordFactory.createUrlRecord(relBaseUrl, "/rest/authpluginresources/1.0/");
            this.defaultUrlBlacklistUnlogged = getAndHandleAuthConfigProperty("default_url_blacklist_unlogged", relBaseUrl, pluginProps);
            this.defaultUrlBlacklistUnlogged2fa = getAndHandleAuthConfigProperty("default_url_blacklist_unlogged_2fa", relBaseUrl, pluginProps);
            // Fixed lists like this one are hard-coded paths; editing auth-config.properties does
            // not change them.
            this.whitelistOnForce = UrlRecordFactory.autoResolveAndCreateUrlRecords(
                    relBaseUrl,
                    "/rest/authpluginresources/1.0/totp_resources/get_qr_image",
                    "rest/authpluginresources/1.0/totp_resources/enable_totp");
            this.whitelistOnOAuthEnabled = UrlRecordFactory.autoResolveAndCreateUrlRecords(
                    relBaseUrl,
                    "/rest/token-auth/api/",
                    "/download/token-auth/attachments/",
                    "/plugins/servlet/imgFilter",
                    "/rest/analytics/1.0/publish/bulk",
                    "/download/attachments",
                    "/plugins/servlet/applinks/whoami");
            this.whitelistOnUserEnabled2fa = UrlRecordFactory.autoResolveAndCreateUrlRecords(
                    relBaseUrl,
                    "/rest/authpluginresources/1.0/totp_resources/login",
                    "/rest/authpluginresources/1.0/totp_resources/reserve_key_login",
                    "/rest/authpluginresources/1.0/u2f_resources/login",
                    "/rest/authpluginresources/1.0/tfaservices/logout",
                    "/rest/authpluginresources/1.0/u2f_resources/init_login",
                    "/rest/authpluginresources/1.0/webauth_resources/init_assertion",
                    "/rest/authpluginresources/1.0/logger/add_failed",
                    "/rest/authpluginresources/1.0/webauth_resources/finish_login");
            // The last two lists are read from the same properties file, so they can be changed
            // without code changes.
            this.defaultUrlWhitelistContains = getAndHandleAuthConfigProperty("default_url_whitelist_contains", relBaseUrl, pluginProps);
            this.defaultUrlWhitelistPrefixes = getAndHandleAuthConfigProperty("default_url_whitelist_prefixes", relBaseUrl, pluginProps);
        } catch (final IOException ioException) {
            // An unchecked exception is used so the constructor need not declare IOException, and
            // the injection framework fails to create the component.
            MissingResourceException missingResourceException = new MissingResourceException(
                    "Unable to read plugin info from auth-config.properties",
                    Plugin2FACoreContext.class.getName(),
                    null
            );
            // Attaching the IOException as suppressed keeps its stack trace visible with the new
            // exception.
            missingResourceException.addSuppressed(ioException);
            throw missingResourceException;
        }
    }

    /**
     * Asks ApplicationProperties on every call instead of using a stored value, so the result
     * follows the current base URL in any UrlMode.
     */
    public String getBaseUrl(UrlMode urlMode) {
        return this.applicationProperties.getBaseUrl(urlMode);
    }

    public Optional<UrlRecord[]> getDefaultUrlBlacklistUnlogged2faOptional() {
        // getAndHandleAuthConfigProperty always returns an array, so this Optional is never empty.
        // An absent property shows up as an empty array, not Optional.empty.
        return Optional.of(this.defaultUrlBlacklistUnlogged2fa);
    }
}
