/*
 * Tracks whether the current user has passed second-factor checks, using per-user session
 * attributes whose keys combine a prefix with the user key and whose values are the string "true".
 * login2fa sets the flag and logout2fa clears it along with the IP, remember-me and mobile
 * markers. The query methods combine these flags with the user's stored 2FA state, admin status
 * and licensing to decide access, and isAllowedMobile turns the filter manager's verdict into a
 * boolean or an exception.
 */
package com.dordedor.twofactor.core.services.impl;

import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.dordedor.twofactor.core.model.exceptions.ForceException;
import com.dordedor.twofactor.core.model.exceptions.LockedException;
import com.dordedor.twofactor.core.security.AuthFilterManager;
import com.dordedor.twofactor.core.security.FilterState;
import com.dordedor.twofactor.core.services.AuthLoginService;
import com.dordedor.twofactor.core.services.ClusterService;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.Force2FAService;
import com.dordedor.twofactor.core.services.PluginInfoService;
import com.dordedor.twofactor.core.services.UserService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.services.entities.FailLogin2FAService;
import com.dordedor.twofactor.core.services.entities.RememberMeService;
import com.dordedor.twofactor.core.services.entities.SecretKeyService;
import com.dordedor.twofactor.core.utils.UrlUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Qualifier;

@Named
public class AuthLoginServiceImpl implements AuthLoginService {
    /**
     * Together with the user key this forms the session attribute name for the 2FA flag, for
     * example "auth" followed by the key string.
     */
    private static final String AUTH_PREFIX = "auth";
    private static final String AUTH_HTTP_HEADER_REFERER = "referer";
    /**
     * Session attribute name that logout2fa removes along with the per-user flags.
     */
    public static final String MOBILE_LOGIN = "alpha-auth-mobile-login";

    private final Auth2FAService auth2FAService;
    @ComponentImport
    private final UserManager userManager;
    private final UserService userService;
    private final PluginInfoService pluginInfoService;
    private final AuthFilterManager authFilterManager;
    private final ConfigurationService configurationService;
    private final FailLogin2FAService failLogin2FAService;
    private final Force2FAService force2FAService;
    private final SecretKeyService secretKeyService;
    private final ClusterService clusterService;
    private final RememberMeService rememberMeService;

    @Inject
    public AuthLoginServiceImpl(final Auth2FAService auth2FAService,
                                @Qualifier("userManager") UserManager userManager,
                                final UserService userService,
                                final PluginInfoService pluginInfoService,
                                final ConfigurationService configurationService,
                                final FailLogin2FAService failLogin2FAService,
                                final Force2FAService force2FAService,
                                final SecretKeyService secretKeyService,
                                final ClusterService clusterService,
                                final RememberMeService rememberMeService,
                                final AuthFilterManager filterManager) {
        this.auth2FAService = auth2FAService;
        this.userManager = userManager;
        this.userService = userService;
        this.pluginInfoService = pluginInfoService;
        this.configurationService = configurationService;
        this.failLogin2FAService = failLogin2FAService;
        this.force2FAService = force2FAService;
        this.secretKeyService = secretKeyService;
        this.authFilterManager = filterManager;
        this.clusterService = clusterService;
        this.rememberMeService = rememberMeService;
    }

    @Override
    public void login2fa(final HttpSession httpSession) {
        // The remote user may be null, which the overload treats as a no-op.
        UserProfile userProfile = userManager.getRemoteUser();
        login2fa(httpSession, userProfile);
    }

    @Override
    public void login2fa(final HttpSession httpSession, final UserProfile userProfile) {
        if (Objects.isNull(userProfile)) {
            return;
        }
        // Stored as the String "true" because isValueFromSession casts the attribute to String and
        // parses it.
        httpSession.setAttribute(AUTH_PREFIX + userProfile.getUserKey().getStringValue(), Boolean.toString(true));
    }

    @Override
    public void logout2fa(final HttpSession httpSession) {
        UserProfile userProfile = userManager.getRemoteUser();
        if (Objects.isNull(userProfile)) {
            return;
        }
        // In a cluster, remembered-user records are deleted before the session attributes are
        // removed.
        if (clusterService.isClustered()) {
            rememberMeService.deleteRememberedUserClusterByUserKey(httpSession, userProfile.getUserKey().getStringValue());
        }
        httpSession.removeAttribute(AUTH_PREFIX + userProfile.getUserKey().getStringValue());
        httpSession.removeAttribute(AuthFilterManager.AUTH_IP_FILTER + userProfile.getUserKey().getStringValue());
        // The remember-me key uses the MD5 hex of the user key rather than the raw key.
        httpSession.removeAttribute("remember-" + DigestUtils.md5Hex(userProfile.getUserKey().getStringValue()));
        httpSession.removeAttribute(MOBILE_LOGIN);
    }


    @Override
    public boolean isLogged2fa(final HttpSession httpSession) {
        // Reads the flag for the current remote user, so it is false when nobody is logged in.
        return isValueFromSession(httpSession, AUTH_PREFIX);
    }

    @Override
    public boolean isLogged2fa(final HttpSession httpSession, final UserProfile userProfile) {
        return isValueFromSession(httpSession, AUTH_PREFIX, userProfile);
    }

    @Override
    public boolean isLoggedByIp(final HttpSession httpSession) {
        return isValueFromSession(httpSession, AuthFilterManager.AUTH_IP_FILTER);
    }

    private boolean isValueFromSession(final HttpSession httpSession, final String keyPrefix) {
        UserProfile userProfile = userManager.getRemoteUser();
        return isValueFromSession(httpSession, keyPrefix, userProfile);
    }

    /**
     * The attribute must be a String, or the cast throws ClassCastException. Only text that parses
     * as true, ignoring case, counts, and an absent attribute gives false.
     */
    private boolean isValueFromSession(final HttpSession httpSession, final String keyPrefix, final UserProfile userProfile) {
        if (Objects.isNull(userProfile)) {
            return false;
        }
        String attribute = (String) httpSession.getAttribute(keyPrefix + userProfile.getUserKey().getStringValue());
        return Objects.nonNull(attribute) && Boolean.parseBoolean(attribute);
    }

    @Override
    public boolean isPermitted(final HttpSession httpSession) {
        UserProfile userProfile = userService.getUserProfile();
        // System admins pass before the profile is checked, so they are permitted even when no
        // profile is found.
        if (pluginInfoService.isSystemAdmin()) {
            return true;
        }
        if (Objects.isNull(userProfile)) {
            return false;
        }
        // Permitted when the user has no 2FA enabled, or the session holds either the 2FA flag or
        // the IP-filter flag.
        return !auth2FAService.isUserHasEnabled2fa(userProfile) || isLogged2fa(httpSession) || isLoggedByIp(httpSession);
    }

    @Override
    public boolean isLogged(final HttpSession httpSession) {
        final UserProfile userProfile = userService.getUserProfile();
        if (Objects.isNull(userProfile)) {
            return false;
        }
        Auth2FACacheWrapper auth2FA = auth2FAService.getWrappedEntityByUserKey(userProfile.getUserKey());
        return isLogged(httpSession, auth2FA);
    }

    @Override
    public boolean isLogged(final HttpSession httpSession, final Auth2FACacheWrapper auth2FA) {
        // auth2FA must not be null. The user's 2FA must be active and the session must carry one
        // of the two flags.
        return auth2FA.isActive() && (isLogged2fa(httpSession) || isLoggedByIp(httpSession));
    }

    @Override
    public boolean isUserHave2fa() {
        final UserProfile userProfile = userService.getUserProfile();
        if (Objects.isNull(userProfile)) {
            return false;
        }
        Auth2FACacheWrapper auth2FA = auth2FAService.getWrappedEntityByUserKey(userProfile.getUserKey());
        // Reports only whether the stored 2FA record is active, without looking at any session.
        return auth2FA.isActive();
    }

    @Override
    public boolean isUserHave2fa(final String username) {
        final UserProfile userProfile = userService.getUserProfile(username);
        if (Objects.isNull(userProfile)) {
            return false;
        }
        Auth2FACacheWrapper auth2FA = auth2FAService.getWrappedEntityByUserKey(userProfile.getUserKey());
        return auth2FA.isActive();
    }

    @Override
    public boolean isAllowedMobile(final HttpServletRequest req,
                                   final String username,
                                   final boolean isReadOnlyMode) throws LockedException, ForceException {
        // Without a license, every mobile request is allowed.
        if (!pluginInfoService.isPluginLicensed()) {
            return true;
        }
        final UserProfile userProfile = userService.getUserProfile(username);
        // An unknown user or one without a key falls through and is allowed.
        if (Objects.nonNull(userProfile) && Objects.nonNull(userProfile.getUserKey())) {
            FilterState authResult = authFilterManager.getAuthMobileResult(auth2FAService,
                    req,
                    configurationService,
                    userManager,
                    failLogin2FAService,
                    force2FAService,
                    userProfile.getUserKey(),
                    UrlUtils.getRequestPath(req.getRequestURI()));
            // PASS and LOGGED_IN allow, FORCE and LOCKED become exceptions for the caller, and any
            // other state denies.
            switch (authResult) {
                case PASS:
                case LOGGED_IN:
                    return true;
                case FORCE:
                    throw new ForceException();
                case LOCKED:
                    throw new LockedException();
                default:
                    return false;
            }
        }
        return true;
    }

    @Override
    public boolean isUserMustSeeCodes() {
        UserProfile userProfile = userService.getUserProfile();
        // False when no profile is found, so the secret key service is only asked about a known
        // user.
        return Objects.nonNull(userProfile) && secretKeyService.isUserMustSeeCodes(userProfile);
    }

    @Override
    public boolean isServiceDeskFromAjax(final HttpServletRequest req) {
        // True only for an AJAX request to a customer portal path, by a logged-in remote user,
        // from a referer on the login, configuration or locked pages, and only when the user has
        // not passed 2FA or must still see codes.
        return Objects.nonNull(userManager.getRemoteUser())
                && (!isLogged(req.getSession())
                || isUserMustSeeCodes())
                && req.getRequestURI().contains("/servicedesk/customer/portal")
                && Objects.nonNull(req.getHeader("X-Requested-With"))
                && Objects.nonNull(req.getHeader(AUTH_HTTP_HEADER_REFERER)) &&
                (req.getHeader(AUTH_HTTP_HEADER_REFERER).contains("/plugins/servlet/authplugin/authlogin") ||
                        req.getHeader(AUTH_HTTP_HEADER_REFERER).contains("/plugins/servlet/authplugin/tfaconfiguration") ||
                        req.getHeader(AUTH_HTTP_HEADER_REFERER).contains("/plugins/servlet/authplugin/locked"));
    }
}
