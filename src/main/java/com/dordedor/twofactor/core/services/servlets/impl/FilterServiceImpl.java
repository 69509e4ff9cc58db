/*
 * Servlet filter logic for a two-factor plugin: each public method inspects a request, may
 * redirect, reject or change session state, and in most paths passes it down the filter chain.
 * doLoginFilter loads the current user's cached 2FA record and, when the session has not completed
 * the second factor, hands off to filterUser, which turns an AuthFilterManager FilterState into a
 * pass-through or redirect. The two mobile filters share one session attribute:
 * doBeforeMobileLoginFilter stores a true or false result that doBeforeDispatchMobileLoginFilter
 * later reads, so the first must run before the second for a session.
 */
package com.dordedor.twofactor.core.services.servlets.impl;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.dordedor.twofactor.core.dtolayer.dtos.TOTPMobileLoginDTO;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.model.URLInfo;
import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.dordedor.twofactor.core.security.AuthFilterManager;
import com.dordedor.twofactor.core.security.FilterState;
import com.dordedor.twofactor.core.services.AuthLoginService;
import com.dordedor.twofactor.core.services.ClusterService;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.Force2FAService;
import com.dordedor.twofactor.core.services.PluginInfoService;
import com.dordedor.twofactor.core.services.TotpService;
import com.dordedor.twofactor.core.services.UserActionService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.services.entities.FailLogin2FAService;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.services.entities.RememberMeService;
import com.dordedor.twofactor.core.services.impl.AuthLoginServiceImpl;
import com.dordedor.twofactor.core.services.servlets.FilterService;
import com.dordedor.twofactor.core.utils.CacheUtils;
import com.dordedor.twofactor.core.utils.UrlUtils;
import com.dordedor.twofactor.core.validation.HttpResourceUrlValidation;
import com.dordedor.twofactor.core.validation.User2faEnabledValidation;
import com.dordedor.twofactor.core.validation.XsrfTokenValidator;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.io.IOException;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Qualifier;

@Named
public class FilterServiceImpl implements FilterService {
    /**
     * Path appended to baseUrl when the auth result is SKIM_FAILED.
     */
    public static final String SKIM_PAGE = "/plugins/servlet/authplugin/skim";
    /**
     * Substring matched against the User-Agent header by isMobileLogin to recognise requests from
     * the mobile app.
     */
    public static final String MOBILE = "AtlassianMobileApp";

    @ComponentImport
    protected final UserManager userManager;
    protected final AuthLoginService authLoginService;
    protected final ConfigurationService configurationService;
    protected final Auth2FAService auth2FAService;
    protected final LoggerActionService loggerActionService;
    protected final RememberMeService rememberMeService;
    protected final IpFilterService ipFilterService;
    protected final Force2FAService force2FAService;
    protected AuthFilterManager authFilterManager;
    protected final FailLogin2FAService failLogin2FAService;
    protected Validator<UserProfile> userProfileValidator;
    protected final TotpService totpService;
    protected final PluginInfoService pluginInfoService;
    protected final User2faEnabledValidation user2faEnabledValidation;
    protected final Validator<TOTPMobileLoginDTO> totpMobileLoginDTOValidator;
    protected final UserActionService userActionService;
    protected final XsrfTokenValidator xsrfTokenValidator;
    @ComponentImport
    protected final PluginAccessor pluginAccessor;
    protected final ClusterService clusterService;
    protected final Plugin2FACoreContext pluginContext;
    protected final HttpResourceUrlValidation resourceUrlValidation;
    /**
     * Relative base URL resolved once in the constructor; every redirect target in filterUser is
     * built by prefixing it, and the LOCKED and FORCE cases compare it plus a page path against
     * the raw request URI.
     */
    protected final String baseUrl;

    @Inject
    public FilterServiceImpl(@Qualifier("userManager") UserManager userManager, AuthLoginService authLoginService,
                             ConfigurationService configurationService, Auth2FAService auth2FAService, LoggerActionService loggerActionService,
                             RememberMeService rememberMeService, IpFilterService ipFilterService, Force2FAService force2FAService,
                             FailLogin2FAService failLogin2FAService, Validator<UserProfile> userProfileValidator, TotpService totpService,
                             PluginInfoService pluginInfoService, User2faEnabledValidation user2faEnabledValidation,
                             Validator<TOTPMobileLoginDTO> totpMobileLoginDTOValidator, UserActionService userActionService,
                             XsrfTokenValidator xsrfTokenValidator, PluginAccessor pluginAccessor, ClusterService clusterService,
                             Plugin2FACoreContext pluginContext, AuthFilterManager authFilterManager, HttpResourceUrlValidation resourceUrlValidation) {
        this.userManager = userManager;
        this.authLoginService = authLoginService;
        this.configurationService = configurationService;
        this.auth2FAService = auth2FAService;
        this.loggerActionService = loggerActionService;
        this.rememberMeService = rememberMeService;
        this.ipFilterService = ipFilterService;
        this.force2FAService = force2FAService;
        this.failLogin2FAService = failLogin2FAService;
        this.userProfileValidator = userProfileValidator;
        this.totpService = totpService;
        this.pluginInfoService = pluginInfoService;
        this.user2faEnabledValidation = user2faEnabledValidation;
        this.totpMobileLoginDTOValidator = totpMobileLoginDTOValidator;
        this.userActionService = userActionService;
        this.xsrfTokenValidator = xsrfTokenValidator;
        this.pluginAccessor = pluginAccessor;
        this.authFilterManager = authFilterManager;
        this.clusterService = clusterService;
        this.pluginContext = pluginContext;
        this.resourceUrlValidation = resourceUrlValidation;
        this.baseUrl = this.pluginContext.getBaseUrl(UrlMode.RELATIVE);
    }


    @Override
    public void doLoginFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Delegates with read-only mode off, so a FORCE result always redirects unless the user is
        // already on the configuration page.
        doLoginFilter(servletRequest, servletResponse, filterChain, false);
    }

    /**
     * Static resources and anonymous requests pass straight through, as do sessions that
     * authLoginService already reports as logged in; every other request is decided by filterUser.
     */
    @Override
    public void doLoginFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain, boolean isReadOnlyMode) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) servletRequest;
        HttpServletResponse res = (HttpServletResponse) servletResponse;
        // Resource requests skip the user lookup entirely, so they are never redirected to a 2FA
        // page.
        if (resourceUrlValidation.isResourceRequest(req)) {
            filterChain.doFilter(req, res);
            return;
        }
        UserProfile remoteUser = userManager.getRemoteUser();
        if (Objects.nonNull(remoteUser)) {
            // The cached 2FA record is fetched by user key and used both for the login check and
            // by filterUser.
            Auth2FACacheWrapper auth2FA = auth2FAService.getWrappedEntityByUserKey(remoteUser.getUserKey());
            if (!authLoginService.isLogged(req.getSession(), auth2FA)) {
                // filterUser returns true in every branch, so once it is reached this method
                // returns; the chain call below runs only for anonymous users or already logged-in
                // sessions.
                if (filterUser(filterChain, req, res, isReadOnlyMode, auth2FA, remoteUser)) {
                    return;
                }
            }
        }
        filterChain.doFilter(req, res);
    }

    @Override
    public void doDeleteUserFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        ValidationResult validationResult = userProfileValidator.validate(userManager.getRemoteUser());
        // When the session is not permitted or the current user fails profile validation, the
        // request passes on with no token check and no reset.
        if (!authLoginService.isPermitted(request.getSession()) || validationResult.hasErrors()) {
            filterChain.doFilter(request, response);
            return;
        }
        // The target user's TOTP is reset only when the XSRF token is valid, the username sent in
        // the configured delete-user field resolves to a profile, a remote user exists and the two
        // usernames differ; a user submitting their own username triggers no reset. The request
        // continues down the chain either way.
        validationResult = xsrfTokenValidator.validate(request, response);
        if (!validationResult.hasErrors()) {
            String login = request.getParameter(pluginContext.getDeleteUsernameField());
            UserProfile userProfile = userManager.getUserProfile(login);
            if (Objects.nonNull(userProfile)) {
                if (Objects.nonNull(userManager.getRemoteUser())) {
                    if (!userProfile.getUsername().equals(userManager.getRemoteUser().getUsername())) {
                        totpService.reset(userProfile, request);
                    }
                }
            }
        }
        filterChain.doFilter(request, response);
    }


    @Override
    public void doBeforeMobileLoginFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String instanceUsername = request.getParameter("alpha_auth_username");
        // For a licensed plugin and a mobile User-Agent, a user with 2FA gets a true session flag
        // when their IP is on the configured list or the submitted tfa-login-key code validates.
        if (isMobileLogin(request) && authLoginService.isUserHave2fa(instanceUsername)) {
            String instanceCode = request.getParameter("tfa-login-key");
            // Evaluation order matters: an IP-list match skips validateMobileLogin, so no code is
            // checked and no false flag is written; a failed validation has already stored false
            // before returning.
            if (authFilterManager.isUserInIPList(request, instanceUsername, configurationService) || validateMobileLogin(request, instanceUsername, instanceCode)) {
                setMobileAuthLoginResult(request, true);
            }
        }
        // The chain always continues here; the stored result takes effect only in
        // doBeforeDispatchMobileLoginFilter.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void doBeforeDispatchMobileLoginFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        UserProfile remoteUser = userManager.getRemoteUser();
        // Acts only once the platform reports an authenticated remote user, using the flag stored
        // by doBeforeMobileLoginFilter; with no flag in the session nothing happens.
        if (isMobileLogin(request) && Objects.nonNull(remoteUser) && authLoginService.isUserHave2fa()) {
            Object attribute = request.getSession().getAttribute(AuthLoginServiceImpl.MOBILE_LOGIN);
            if (Objects.nonNull(attribute)) {
                // A false flag logs the user out and records a failed 2FA attempt with the client
                // IP; the flag is left in the session.
                if (!(Boolean) attribute) {
                    userActionService.logout(request, response);
                    loggerActionService.add(remoteUser.getUsername(), LogActionType.PASS_2FA_FAILED, ipFilterService.getClientIpAddress(request));
                } else {
                    // A true flag marks the session as 2FA-logged in, records success, then
                    // removes the flag.
                    authLoginService.login2fa(request.getSession());
                    loggerActionService.add(remoteUser.getUsername(), LogActionType.PASS_2FA_SUCCESS, ipFilterService.getClientIpAddress(request));
                    request.getSession().removeAttribute(AuthLoginServiceImpl.MOBILE_LOGIN);
                }
            }
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void doXsrfFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // The URI is normalized before the substring check; only POST requests to the plugin's
        // REST path are checked, and other methods and paths pass through.
        if (UrlUtils.normalizeURL(request.getRequestURI()).contains("/rest/authpluginresources/1.0/")) {
            if (request.getMethod().equals("POST")) {
                ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
                if (validationResult.hasErrors()) {
                    // A failed token check ends the request with 403 and the chain is not
                    // continued.
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "XSRF check failed");
                    return;
                }
            }
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * All three conditions are required; an unlicensed plugin disables mobile handling even for
     * the mobile app's User-Agent.
     */
    private boolean isMobileLogin(HttpServletRequest request) {
        return Objects.nonNull(request.getHeader("User-Agent")) && request.getHeader("User-Agent").contains(MOBILE) && pluginInfoService.isPluginLicensed();
    }

    /**
     * Returns true only when both parameters are present, the user has 2FA enabled and the code
     * passes the TOTP validator; each failing path, including a missing username or code, stores
     * false in the session before returning.
     */
    private boolean validateMobileLogin(HttpServletRequest request, String instanceUsername, String instanceCode) {
        if (!Objects.isNull(instanceUsername) && !Objects.isNull(instanceCode)) {
            ValidationResult validationResult = user2faEnabledValidation.validate(instanceUsername);
            if (validationResult.hasErrors()) {
                setMobileAuthLoginResult(request, false);
                return false;
            }
            validationResult = totpMobileLoginDTOValidator.validate(TOTPMobileLoginDTO.builder()
                    .code(instanceCode)
                    .username(instanceUsername)
                    .build());
            if (validationResult.hasErrors()) {
                setMobileAuthLoginResult(request, false);
                return false;
            }
        } else {
            setMobileAuthLoginResult(request, false);
            return false;
        }
        return true;
    }

    private void setMobileAuthLoginResult(HttpServletRequest request, boolean value) {
        // Stored under AuthLoginServiceImpl.MOBILE_LOGIN, the same key
        // doBeforeDispatchMobileLoginFilter reads.
        request.getSession().setAttribute(AuthLoginServiceImpl.MOBILE_LOGIN, value);
    }

    /**
     * Maps the FilterState from AuthFilterManager onto a response and returns true in every case,
     * telling doLoginFilter the request has been handled here.
     */
    protected boolean filterUser(FilterChain filterChain, HttpServletRequest req, HttpServletResponse res, boolean isReadOnlyMode, Auth2FACacheWrapper auth2FA, UserProfile remoteUser) throws IOException, ServletException {
        String requestUri = req.getRequestURI();
        FilterState authResult = authFilterManager.getAuthResult(auth2FAService, authLoginService, loggerActionService, rememberMeService,
                ipFilterService, req, force2FAService, configurationService, failLogin2FAService, pluginAccessor, auth2FA, remoteUser, clusterService,
                requestUri);
        switch (authResult) {
            // NOT_ALLOWED neither continues the chain nor writes a redirect.
            case NOT_ALLOWED:
                break;
            // PASS and LOGGED_IN both continue the chain unchanged.
            case PASS:
            case LOGGED_IN:
                filterChain.doFilter(req, res);
                break;
            case LOCKED:
                String lockedPage = baseUrl + URLInfo.TFA_USER_LOCKED_PAGE;
                // Letting the locked page itself through keeps it from redirecting to itself; with
                // a base URL of /jira the request URI must equal /jira followed by the locked page
                // path exactly.
                if (!requestUri.equals(lockedPage)) {
                    CacheUtils.setNoCache(res);
                    res.sendRedirect(lockedPage);
                } else {
                    filterChain.doFilter(req, res);
                }
                break;
            case FORCE:
                // In read-only mode the forced setup redirect is skipped and the request
                // continues.
                if (isReadOnlyMode) {
                    filterChain.doFilter(req, res);
                    break;
                }
                String forcePage = baseUrl + URLInfo.TFA_USER_CONFIG_PAGE;
                if (!requestUri.equals(forcePage)) {
                    CacheUtils.setNoCache(res);
                    // The URL from UrlUtils.getTargetURL is appended as targetUrl; the
                    // configuration page itself passes through, as with the locked page.
                    res.sendRedirect(forcePage + "?targetUrl=" + UrlUtils.getTargetURL(req, baseUrl));
                } else {
                    filterChain.doFilter(req, res);
                }
                break;
            case SKIM_FAILED:
                // Unlike the other redirects, SKIM_FAILED skips CacheUtils.setNoCache and adds no
                // targetUrl.
                res.sendRedirect(baseUrl + SKIM_PAGE);
                break;
            default:
                // Any other state sends a present remote user to the 2FA login page with the
                // target URL; with no remote user nothing is written and the chain is not
                // continued.
                if (Objects.nonNull(userManager.getRemoteUser())) {
                    CacheUtils.setNoCache(res);
                    res.sendRedirect(baseUrl + URLInfo.TFA_LOGIN_PAGE + "?targetUrl=" + UrlUtils.getTargetURL(req, baseUrl));
                }
                break;
        }
        return true;
    }
}
