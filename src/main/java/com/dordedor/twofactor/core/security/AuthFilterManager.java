/*
 * Picks the FilterState that the 2FA filter applies to a request. getAuthResult runs a fixed chain
 * of checks: cluster remember-me, OAuth, anonymous blacklist, IP whitelist, URL whitelists and
 * blacklists, REST restriction, remember-me, lock, and active and forced 2FA. The first check that
 * decides returns, so the order matters. getAuthMobileResult is a shorter chain keyed by UserKey.
 * The IP whitelist verdict is cached in the HTTP session.
 */
package com.dordedor.twofactor.core.security;

import static com.dordedor.twofactor.core.security.FilterState.*;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.dordedor.twofactor.core.dtolayer.dtos.wrapper.UrlRecord;
import com.dordedor.twofactor.core.factory.UrlRecordFactory;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.dordedor.twofactor.core.services.AuthLoginService;
import com.dordedor.twofactor.core.services.ClusterService;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.Force2FAService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.services.entities.FailLogin2FAService;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.services.entities.RememberMeService;
import com.dordedor.twofactor.core.utils.StringUsefulUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * This class returns correct filter step.
 */
public class AuthFilterManager {

    /**
     * Session key prefix; appending the user key keeps one cached IP verdict per user, so user key
     * u1 gives ip_filteru1.
     */
    public static final String AUTH_IP_FILTER = "ip_filter";
    private final static String REST = "/rest/";
    protected final Plugin2FACoreContext pluginContext;

    /**
     * The relative base URL plus /rest/; paths that start with it pass when REST restriction is
     * off.
     */
    protected final UrlRecord restUrlProperty;

    /**
     * These arrays are read from the context only once, in the constructor, whereas the OAuth,
     * force and user-enabled whitelists are fetched from it on every call.
     */
    protected final UrlRecord[] whiteListPrefixes;
    protected final UrlRecord[] whiteListContains;
    protected final UrlRecord[] securityPrefixes;
    protected final UrlRecord[] endSecurityUrls;
    protected final UrlRecord[] blackList;


    protected AuthFilterManager(Plugin2FACoreContext pluginContext){
        this.restUrlProperty = UrlRecordFactory.createUrlRecord( pluginContext.getBaseUrl(UrlMode.RELATIVE), REST);
        this.pluginContext = pluginContext;
        this.whiteListPrefixes = pluginContext.getDefaultUrlWhitelistPrefixes();
        this.whiteListContains = pluginContext.getDefaultUrlWhitelistContains();
        this.securityPrefixes = pluginContext.getSecurityPrefixes();
        this.endSecurityUrls = pluginContext.getEndSecurityUrls();
        this.blackList = pluginContext.getDefaultUrlBlacklistUnlogged();
    }

    /**
     * Returns true when no security prefix reports containsRawUrlInSource for the URL. The
     * contains-whitelist uses it so that it does not pass such paths.
     */
    private boolean noneMatchSecurityPrefixes(String url){
        return Arrays.stream(securityPrefixes).noneMatch(x -> x.containsRawUrlInSource(url));
    }

    /**
     * remoteUser may be null, but auth2FA must be non-null whenever remoteUser is, because it is
     * dereferenced without a check once the anonymous branch is passed.
     */
    public FilterState getAuthResult(Auth2FAService user2faService, AuthLoginService loginService,
                                     LoggerActionService loggerActionService, RememberMeService rememberMeService,
                                     IpFilterService ipFilterService, HttpServletRequest req, Force2FAService force2FAService,
                                     ConfigurationService configurationService, FailLogin2FAService failLogin2FAService,
                                     PluginAccessor pluginAccessor,
                                     Auth2FACacheWrapper auth2FA, UserProfile remoteUser, ClusterService clusterService,
                                     String requestPath) {
        if (clusterService.isClustered() && rememberMeService.isUserClusterSessionRemembered(req, remoteUser)) {
            return PASS;
        }
        // Runs only with the OAuth option on. Because && binds tighter than ||, the user is logged
        // in in three cases: the auth status is success and either OAuth attribute is set; both
        // OAuth attributes are set, whatever the status; or the OAuth plugin checked below is
        // enabled and its cookie is present.
        if (configurationService.getOAuthWhitelistEnable()) {
            //check OAuth and mini orange login
            if (Objects.nonNull(req.getAttribute("os_authstatus")) && req.getAttribute("os_authstatus").equals("success")
                    && (Objects.nonNull(req.getAttribute("com.atlassian.oath.request-flag"))
                    || Objects.nonNull(req.getAttribute("com.atlassian.oath.consumer-key")))
                    || (Objects.nonNull(req.getAttribute("com.atlassian.oath.request-flag"))
                    && Objects.nonNull(req.getAttribute("com.atlassian.oath.consumer-key")))
                    || isMiniOrangeOAuthInstalled(pluginAccessor) && isLoggedWithMiniOrange(req)) {
                loginService.login2fa(req.getSession(), remoteUser);
                return LOGGED_IN;
            }
            // check whitelist
            for (UrlRecord whitelistEntry : pluginContext.getWhitelistOnOAuthEnabled()) {
                // This whitelist runs before the null-user check, so it also passes anonymous
                // requests.
                if (whitelistEntry.containsUrlPartInSource(requestPath)) {
                    return PASS;
                }
            }
        }
        // Anonymous requests end here: BREAK on a blacklist match, otherwise PASS. The code below
        // relies on remoteUser being non-null.
        if (Objects.isNull(remoteUser)) {
            for (UrlRecord blacklistEntry : blackList) {
                if (blacklistEntry.containsUrlPartInSource(requestPath)) {
                    return BREAK;
                }
            }
            return PASS;
        }

        // A client IP on the whitelist bypasses every 2FA check below.
        if (isUserInIPList(req, remoteUser.getUserKey().getStringValue(), configurationService)) {
            return LOGGED_IN;
        }

        boolean isUserHasEnabled2fa = user2faService.isUserHasEnabled2fa(auth2FA);
        // Without 2FA, the force whitelist applies. With 2FA, the user-enabled whitelist applies
        // only while the user is not locked.
        if(!isUserHasEnabled2fa){
            // check whitelist by force
            for (UrlRecord whitelistEntry : this.pluginContext.getWhitelistOnForce()) {
                if (whitelistEntry.containsUrlPartInSource(requestPath)) {
                    return PASS;
                }
            }
        }else if(!failLogin2FAService.isLocked(remoteUser.getUserKey().getStringValue(), req)){
            for (UrlRecord whitelistEntry : pluginContext.getWhitelistOnUserEnabled2fa()) {
                if (whitelistEntry.containsUrlPartInSource(requestPath)) {
                    return PASS;
                }
            }
        }

        // These checks apply whatever the session's 2FA state: the single default record gives
        // BREAK, then any entry in the optional list gives NOT_ALLOWED.
        if (auth2FA.isActive()) {
            if (pluginContext.getDefaultBlacklistNotLogged2fa().containsUrlPartInSource(requestPath)) {
                return BREAK;
            } else {
                Optional<UrlRecord[]> defaultBlacklistUnlogged2fa = pluginContext.getDefaultUrlBlacklistUnlogged2faOptional();
                if (defaultBlacklistUnlogged2fa.isPresent()) {
                    for (UrlRecord entry : defaultBlacklistUnlogged2fa.get()) {
                        if (entry.containsUrlPartInSource(requestPath)) {
                            return NOT_ALLOWED;
                        }
                    }
                }
            }
        }

        boolean tfaLogged = loginService.isLogged2fa(req.getSession(), remoteUser);
        // With REST restriction on, a 2FA user who has not yet passed 2FA is refused any path
        // containing /rest/ unless it also contains /login; for example, /rest/api/x gets
        // NOT_ALLOWED.
        if (isUserHasEnabled2fa
                && requestPath.contains(REST)
                && !requestPath.contains("/login")
                && configurationService.getRestEndpointsRestriction() && !tfaLogged) {
            return NOT_ALLOWED;
        }
        // Prefix whitelist: here the path must begin with the entry, not merely contain it.
        for (UrlRecord whitelistEntry : this.whiteListPrefixes) {
            //we check whether it starts with specific url (website url)
            if (whitelistEntry.startsWithRawUrlInSource(requestPath)) {
                return PASS;
            }
        }
        // If remember-me is on, the session has not passed 2FA and the user is remembered, the
        // user is logged in to 2FA and PASS_2FA_REMEMBER is recorded; checking then continues
        // instead of returning.
        if (configurationService.getRememberMeFeatureEnable() && !tfaLogged
                && rememberMeService.isUserRemembered(req, remoteUser)) {
            loginService.login2fa(req.getSession(), remoteUser);
            loggerActionService.add(remoteUser.getUsername(), LogActionType.PASS_2FA_REMEMBER, ipFilterService.getClientIpAddress(req));
        } else {
            // Also reached when remember-me is on but the user is not remembered. A 2FA user who
            // has not yet passed 2FA gets BREAK on an end-security URL.
            if (isUserHasEnabled2fa
                    && !tfaLogged) {
                // in this case, we have last chance to pass user to 2fa page.
                for (UrlRecord endSecurityUrl : this.endSecurityUrls) {
                    if (endSecurityUrl.containsUrlPartInSource(requestPath)) {
                        return BREAK;
                    }
                }
            }
        }

        // With REST restriction on, REST paths skip this pass and go on to the lock and 2FA
        // checks.
        if (restUrlProperty.startsWithRawUrlInSource(requestPath) && !configurationService.getRestEndpointsRestriction()) {
            return PASS;
        }

        // The entry must occur in the path but not at its start, and no security prefix may match
        // the path.
        for (UrlRecord whitelistEntry : this.whiteListContains) {
            if (whitelistEntry.containsUrlPartInSource(requestPath) && !whitelistEntry.startsWithRawUrlInSource(requestPath)
                    && noneMatchSecurityPrefixes(requestPath)) {
                return PASS;
            }
        }
        // configured whitelist urls
        for (String whitelistEntry : configurationService.getWhitelistUrls()) {
            // Plain substring match after stripping surrounding whitespace, so the entry ' /status
            // ' passes /app/status/x.
            if (requestPath.contains(StringUtils.strip(whitelistEntry))) {
                return PASS;
            }
        }

        // SKIM check, disabled by default
        if (isSkimEnabled()) {
            // isSkimEnabled and checkSkimFailed return false and empty here; a subclass must
            // override both for a skim result to be returned.
            Optional<FilterState> filterState = checkSkimFailed(remoteUser, configurationService);
            if(filterState.isPresent()){
                return filterState.get();
            }
        }

        // Read again because the remember-me branch may have just called login2fa, which the
        // earlier value does not reflect.
        tfaLogged = loginService.isLogged2fa(req.getSession(), remoteUser);
        //fail login for 2FA authenticator
        if (failLogin2FAService.isLocked(remoteUser.getUserKey().getStringValue(), req)) {
            return LOCKED;
        }

        // This test comes after the lock test, so a locked user gets LOCKED. Otherwise, an active
        // user whose session has not passed 2FA gets BREAK.
        if (auth2FA.isActive() && !tfaLogged) {
            return BREAK;
        }

        //forced 2FA
        if (force2FAService.isUserInForce(remoteUser, auth2FA)) {
            return FORCE;
        }

        // Default when no earlier check has decided.
        return LOGGED_IN;
    }

    /**
     * Variant keyed by UserKey. It has no cluster, OAuth, remember-me, REST or prefix-whitelist
     * steps, and it reads Auth2FA from the service rather than from a cache wrapper.
     */
    public FilterState getAuthMobileResult(Auth2FAService user2faService, HttpServletRequest req, ConfigurationService configurationService,
                                           UserManager userManager, FailLogin2FAService failLogin2FAService, Force2FAService force2FAService, UserKey userKey, String requestPath) {
        UserProfile userProfile = userManager.getUserProfile(userKey);
        // An unknown key with no blacklist match does not return here; it continues through the
        // checks below with a null profile.
        if (Objects.isNull(userProfile)) {
            for (UrlRecord blacklistEntry : blackList) {
                if (blacklistEntry.containsUrlPartInSource(requestPath)) {
                    return BREAK;
                }
            }
        }

        if (isUserInIPList(req, userKey.getStringValue(), configurationService)) {
            return LOGGED_IN;
        }

        boolean isUserHasEnabled2fa = user2faService.isUserHasEnabled2fa(userKey);

        if(!isUserHasEnabled2fa){
            // check whitelist by force
            for (UrlRecord whitelistEntry : pluginContext.getWhitelistOnForce()) {
                if (whitelistEntry.containsUrlPartInSource(requestPath)) {
                    return PASS;
                }
            }
        }else if(!failLogin2FAService.isLocked(userKey.getStringValue(), req)){
            for (UrlRecord whitelistEntry : pluginContext.getWhitelistOnUserEnabled2fa()) {
                if (whitelistEntry.containsUrlPartInSource(requestPath)) {
                    return PASS;
                }
            }
        }

        // May be null; both uses below check it.
        Auth2FA authSetting = user2faService.getByUserKey(userKey);
        if (Objects.nonNull(authSetting) && authSetting.getActive()) {
            Optional<UrlRecord[]> defaultBlacklistUnlogged2fa = pluginContext.getDefaultUrlBlacklistUnlogged2faOptional();
            if (defaultBlacklistUnlogged2fa.isPresent()) {
                for (UrlRecord entry : defaultBlacklistUnlogged2fa.get()) {
                    if (entry.containsUrlPartInSource(requestPath)) {
                        return NOT_ALLOWED;
                    }
                }
            }
        }

        //fail login for 2FA authenticator
        if (failLogin2FAService.isLocked(userKey.getStringValue(), req)) {
            return LOCKED;
        }

        // There is no session 2FA test here, so any active user who is not locked gets BREAK.
        if (Objects.nonNull(authSetting) && authSetting.getActive()) {
            return BREAK;
        }

        //forced 2FA
        if (force2FAService.isUserInForce(userProfile)) {
            return FORCE;
        }

        return LOGGED_IN;
    }

    /**
     * Stores configurationService's verdict as the string true or false under AUTH_IP_FILTER plus
     * the user key, then calls itself once to read it back. The verdict stays fixed for the rest
     * of the session.
     */
    public boolean isUserInIPList(HttpServletRequest req, String userKey, ConfigurationService configurationService) {
        String ipFilter = (String) req.getSession().getAttribute(AUTH_IP_FILTER+userKey);
        if (ipFilter == null) {
            req.getSession().setAttribute(AUTH_IP_FILTER+userKey, Boolean.toString(configurationService.isUserInIpWhitelist(req)));
            return isUserInIPList(req, userKey, configurationService);
        }
        return Boolean.toString(true).equals(ipFilter);
    }

    /**
     * Check if user is logged with mini orange
     */
    protected boolean isLoggedWithMiniOrange(HttpServletRequest req){
        // No cookies gives false. Because && binds tighter than ||, the first and third cookie
        // names also need their matching value, while the second matches on name alone.
        Cookie[] cookies = req.getCookies();
        if (cookies == null) {
            return false;
        }
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals("mo.confluence-oauth.LOGOUTCOOKIE") && cookie.getValue().equals("LogoutCookie") ||
                    cookie.getName().equals("mo.jira-oauth.logoutcookie") ||
                    cookie.getName().equals("mo.bamboo-oauth.logoutcookie") && cookie.getValue().equals("mo.bamboo-oauth.logoutcookie")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a mini orange OAuth plugin is enabled.
     */
    protected boolean isMiniOrangeOAuthInstalled(PluginAccessor pluginAccessor) {
        // True when any of the three plugin keys is enabled.
        return pluginAccessor.isPluginEnabled("com.miniorange.oauth.confluence-oauth") || pluginAccessor.isPluginEnabled("com.miniorange.oauth.jira-oauth") || pluginAccessor.isPluginEnabled("com.miniorange.oauth.bamboo-oauth");
    }

    /**
     * Hook for subclasses. This default gives no skim verdict, and isSkimEnabled's false skips the
     * skim block anyway.
     */
    protected Optional<FilterState> checkSkimFailed(UserProfile remoteUser, ConfigurationService configurationService){
        return Optional.empty();
    }

    protected boolean isSkimEnabled(){
        return false;
    }

    /**
     * Splits on commas; a null input gives an empty immutable list.
     */
    public static List<String> splitAuthPropertyValue(String src) {
        return Objects.nonNull(src) ? StringUsefulUtils.splitToList(src, ",") : Collections.emptyList();
    }


}
