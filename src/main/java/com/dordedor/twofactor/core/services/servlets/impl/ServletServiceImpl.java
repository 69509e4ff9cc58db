/*
 * Renders the plugin's HTML pages (admin configuration, logger, user manager, 2FA users, user
 * setup, 2FA login and lockout) through Velocity templates, or redirects when the caller may not
 * see a page. Each admin page runs the same gate: administrator check (else web sudo), then
 * licence check (else the licence page), then a context map is filled from configuration and
 * entity services and rendered. User-facing pages gate on the current user and session 2FA state
 * instead. Post-login redirects go through isSameUrl, which compares targets against the canonical
 * base URL held in canonicalBaseUrl, and through removeXSS before the redirect is sent.
 */
package com.dordedor.twofactor.core.services.servlets.impl;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.dordedor.twofactor.core.constant.ContentType;
import com.dordedor.twofactor.core.dtolayer.converter.DoForwardConverter;
import com.dordedor.twofactor.core.dtolayer.dtos.IpFilterDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TOTPRepresentation;
import com.dordedor.twofactor.core.dtolayer.dtos.wrapper.ReactiveOptionalDto;
import com.dordedor.twofactor.core.dtolayer.services.ServiceKeyDTOService;
import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.model.entities.IpFilter;
import com.dordedor.twofactor.core.services.AtlassianPlatformManager;
import com.dordedor.twofactor.core.services.AuthLoginService;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.Force2FAService;
import com.dordedor.twofactor.core.services.PermissionService;
import com.dordedor.twofactor.core.services.PluginInfoService;
import com.dordedor.twofactor.core.services.TotpService;
import com.dordedor.twofactor.core.services.UserService;
import com.dordedor.twofactor.core.services.VersionService;
import com.dordedor.twofactor.core.services.XsrfTokenService;
import com.dordedor.twofactor.core.services.entities.CredentialService;
import com.dordedor.twofactor.core.services.entities.FailLogin2FAService;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.services.entities.SecretKeyService;
import com.dordedor.twofactor.core.services.entities.U2FDeviceService;
import com.dordedor.twofactor.core.services.impl.DirectorySearchService;
import com.dordedor.twofactor.core.services.servlets.ServletService;
import com.dordedor.twofactor.core.utils.AppIdUtils;
import com.dordedor.twofactor.core.utils.CacheUtils;
import com.dordedor.twofactor.core.utils.VelocityTemplateContextUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Spring-managed service that every page handler delegates to; it holds only injected
 * collaborators plus the canonical base URL wrapper, so handlers share no per-request state.
 */
@Named
@Slf4j
public class ServletServiceImpl implements ServletService {
    @ComponentImport
    protected final TemplateRenderer templateRenderer;
    protected final IpFilterService ipFilterService;
    protected final PluginInfoService pluginInfoService;
    protected final ConfigurationService configurationService;
    protected final DoForwardConverter<Auth2FA, TOTPRepresentation> dtoConverter2FA;
    protected final TotpService totpService;
    protected final Force2FAService force2FAService;
    protected final SecretKeyService secretKeyService;
    protected final ServiceKeyDTOService serviceKeyDTOService;
    protected final UserService userService;
    protected final U2FDeviceService u2FDeviceService;
    protected CredentialService credentialService;
    @ComponentImport
    protected final XsrfTokenAccessor tokenAccessor;
    @ComponentImport
    protected final UserManager userManager;
    protected final AtlassianPlatformManager atlassianPlatformManager;
    @ComponentImport
    protected final WebSudoManager webSudoManager;
    protected final FailLogin2FAService failLogin2FAService;
    protected final AuthLoginService authLoginService;
    protected final XsrfTokenService xsrfTokenService;
    protected final VersionService versionService;
    protected final PermissionService permissionService;
    protected final DoForwardConverter<IpFilter, IpFilterDTO> ipFilterConverter;
    protected final Plugin2FACoreContext pluginContext;
    protected final DirectorySearchService directorySearchService;
    /**
     * Wraps a supplier that builds a URL from the canonical base URL, together with the checked
     * exception it may throw; isSameUrl reads it through getOrThrow, so a malformed base URL
     * surfaces there as MalformedURLException.
     */
    protected final ReactiveOptionalDto<URL, MalformedURLException> canonicalBaseUrl;

    @Inject
    public ServletServiceImpl(TemplateRenderer templateRenderer, IpFilterService ipFilterService,
                              PluginInfoService pluginInfoService, ConfigurationService configurationService,
                              DoForwardConverter<Auth2FA, TOTPRepresentation> dtoConverter2FA, TotpService totpService,
                              Force2FAService force2FAService, SecretKeyService secretKeyService, ServiceKeyDTOService serviceKeyDTOService, UserService userService, U2FDeviceService u2FDeviceService,
                              XsrfTokenAccessor tokenAccessor, @Qualifier("userManager") UserManager userManager,
                              AtlassianPlatformManager atlassianPlatformManager,
                              WebSudoManager webSudoManager,FailLogin2FAService failLogin2FAService,
                              AuthLoginService authLoginService, XsrfTokenService xsrfTokenService, VersionService versionService, PermissionService permissionService, CredentialService credentialService,
                              DoForwardConverter<IpFilter, IpFilterDTO> ipFilterConverter,
                              DirectorySearchService directorySearchService,
                              Plugin2FACoreContext pluginContext) {
        this.templateRenderer = templateRenderer;
        this.ipFilterService = ipFilterService;
        this.pluginInfoService = pluginInfoService;
        this.configurationService = configurationService;
        this.dtoConverter2FA = dtoConverter2FA;
        this.totpService = totpService;
        this.force2FAService = force2FAService;
        this.secretKeyService = secretKeyService;
        this.serviceKeyDTOService = serviceKeyDTOService;
        this.userService = userService;
        this.u2FDeviceService = u2FDeviceService;
        this.tokenAccessor = tokenAccessor;
        this.userManager = userManager;
        this.atlassianPlatformManager = atlassianPlatformManager;
        this.webSudoManager = webSudoManager;
        this.failLogin2FAService = failLogin2FAService;
        this.authLoginService = authLoginService;
        this.xsrfTokenService = xsrfTokenService;
        this.versionService = versionService;
        this.permissionService = permissionService;
        this.credentialService = credentialService;
        this.ipFilterConverter = ipFilterConverter;
        this.directorySearchService = directorySearchService;
        this.pluginContext = pluginContext;
        // The lambda reads this.pluginContext, so it must be built after pluginContext is assigned
        // on the line above.
        this.canonicalBaseUrl = new ReactiveOptionalDto<>(
                () -> new URL(this.pluginContext.getBaseUrl(UrlMode.CANONICAL)), MalformedURLException.class);
    }

    @Override
    public void doGetAdminConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Overload used by the normal admin servlet; read-only mode is off by default.
        doGetAdminConfig(request, response, false);
    }

    @Override
    public void doGetAdminConfig(HttpServletRequest request, HttpServletResponse response, boolean isReadOnlyMode) throws IOException {
        response.setContentType(ContentType.TEXT_HTML_UTF_8);
        // The administrator check runs before the licence check, so a non-admin is sent to web
        // sudo and never sees the licence page.
        if (!pluginInfoService.isAdministrator()) {
            webSudoManager.enforceWebSudoProtection(request, response);
            return;
        }
        if (!pluginInfoService.isPluginLicensed()) {
            templateRenderer.render("/templates/admin/license/page.vm", response.getWriter());
            return;
        }
        // The keys below are the names the admin config template reads; renaming one here without
        // the template leaves that field unset on the page.
        Map<String, Object> context = new HashMap<>();
        context.put("authKeySize", configurationService.getAuthKeySize());
        context.put("authLabel", configurationService.getAuthLabel());
        context.put("authTimeStep", configurationService.getTimeStep());
        context.put("authForceGroupsList", configurationService.getAuthForceGroupsList());
        context.put("authForceType", configurationService.getAuthForceType());
        context.put("authLoggerEnable", configurationService.getAuthLoggerEnable());
        context.put("authIpWhitelistEnable", configurationService.getAuthIPWhitelistEnable());
        context.put("authU2FEnable", configurationService.getAuthU2FEnable());
        context.put("authRememberMeEnable", configurationService.getRememberMeFeatureEnable());
        context.put("rememberMeExpireHours", configurationService.getRememberMeExpireHours());
        context.put("authDuoEnable", configurationService.getAuthDuoEnable());
        context.put("oauthWhitelistEnable", configurationService.getOAuthWhitelistEnable());
        context.put("authForceAllExceptGroupsList", configurationService.getAuthForceAllExceptGroupsList());
        // IP filter entities are converted to DTOs and then to a primitive array so the Velocity
        // template can iterate them directly.
        context.put("authIpFilters", VelocityTemplateContextUtil
                .convertToPrimitiveArray(ipFilterConverter.doForwardList(ipFilterService.getAll())));
        context.put("isReadOnlyMode", isReadOnlyMode);
        context.put("authBruteForceEnable", configurationService.getAuthBruteForceEnable());
        context.put("numberAttempts", configurationService.getNumberAttempts());
        context.put("lockoutPeriod", configurationService.getLockoutPeriod());
        // A fresh XSRF token is generated per render and handed to the page so its forms can post
        // back.
        context.put("atl_token", xsrfTokenService.generatedToken(request, response));
        context.put("autoLoginEnable", configurationService.getAutoLoginEnable());
        context.put("hideDeactivate2fa", configurationService.getHideDeactivate2fa());
        context.put("hide2faInServiceDesk", configurationService.getHide2faInServiceDesk());
        context.put("dialogOld", versionService.isAuiDialogOld());
        context.put("authPermissionType", configurationService.getAuthPermissionType());
        context.put("permissionLimitationType", configurationService.getAuthLimitationType());
        context.put("authPermissionGroupsList", configurationService.getAuthPermissionGroupsList());
        // Stored user identifiers are passed through preparePersons before rendering, so the
        // template receives whatever that method builds rather than the raw configured list.
        context.put("authPermissionUsersList", permissionService.preparePersons(configurationService.getAuthPermissionUsersList()));
        context.put("limitationGroupsList", configurationService.getAuthLimitationGroupsList());
        context.put("limitationUsersList", permissionService.preparePersons(configurationService.getAuthLimitationUsersList()));
        context.put("authTrustedBulkEnable", configurationService.getAuthTrustedBulkEnable());
        context.put("restEndpointsRestriction", configurationService.getRestEndpointsRestriction());
        context.put("webAuthnAttestationType", configurationService.getWebAuthnAttestationType());
        context.put("webAuthnAuthenticatorType", configurationService.getWebAuthnAuthenticatorType());
        context.put("webAuthnUserVerification", configurationService.getWebAuthnUserVerification());
        context.put("webAuthnResidentKey", configurationService.getWebAuthnResidentKey());
        // The whitelist is shown in a text area one URL per line, e.g. ["a", "b"] becomes "a\nb".
        context.put("whitelistUrls", String.join("\n", configurationService.getWhitelistUrls()));
        // Configured directory identifiers are resolved through the directory search service for
        // both the forced and the all-except lists.
        context.put("directoriesList", directorySearchService.findDirectories(configurationService.getAuthForceDirectoriesList()));
        context.put("authForceAllExceptDirectoriesList", directorySearchService.findDirectories(configurationService.getAuthForceAllExceptDirectoriesList()));
        context.put("allowedToSkimByPlugin", configurationService.getAllowedToSkimByPlugin());
        context.put("isServiceDesk", this.atlassianPlatformManager.isJiraServiceDeskEnabled());
        templateRenderer.render("/templates/admin/config/page.vm", context, response.getWriter());
    }

    @Override
    public void doGetLogger(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType(ContentType.TEXT_HTML_UTF_8);
        if (!pluginInfoService.isAdministrator()) {
            webSudoManager.enforceWebSudoProtection(request, response);
            return;
        }
        if (!pluginInfoService.isPluginLicensed()) {
            templateRenderer.render("/templates/admin/license/page.vm", response.getWriter());
            return;
        }
        Map<String, Object> context = new HashMap<>();
        // The logger page only needs the plugin key, an XSRF token and the dialog-version flag; it
        // uses the same admin and licence gate as the config page.
        context.put("plugin_key", pluginContext.getPluginKey());
        context.put("atl_token", xsrfTokenService.generatedToken(request, response));
        context.put("dialogOld", versionService.isAuiDialogOld());
        templateRenderer.render("/templates/admin/logger/page.vm", context, response.getWriter());
    }

    @Override
    public void doGetUserConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Plain user settings page: not read-only and not the service desk variant.
        this.doGetUserConfig(request, response, false);
    }

    @Override
    public void doGetUserConfig(HttpServletRequest request, HttpServletResponse response, boolean isReadOnlyMode) throws IOException {
        // Delegates with isServiceDesk false; doGetServiceDeskUserConfig is the only caller that
        // passes true.
        this.getUserConfig(request, response, isReadOnlyMode, false);
    }

    /**
     * Shared body of both user settings pages; unlike the admin pages it has no administrator or
     * licence gate, only a check that a user profile exists.
     */
    private void getUserConfig(HttpServletRequest request, HttpServletResponse response, boolean isReadOnlyMode, boolean isServiceDesk) throws IOException {
        response.setContentType(ContentType.TEXT_HTML_UTF_8);
        UserProfile userProfile = userService.getUserProfile();

        // Anonymous callers are sent to the application root with caching disabled so the redirect
        // is not reused by a later request.
        if (userProfile == null) {
            CacheUtils.setNoCache(response);
            response.sendRedirect(request.getContextPath() + "/");
            return;
        }
        // The early redirect applies only when the user has 2FA and this session has already
        // passed it; otherwise the settings page is rendered as usual.
        if(authLoginService.isUserHave2fa() && authLoginService.isLogged(request.getSession())) {
            // A user who still has reserve codes to view stays on this page instead of being sent
            // on, so the codes are shown first.
            if(!this.secretKeyService.isUserMustSeeCodes(userProfile)) {
                String target = request.getParameter("targetUrl");
                // The target must contain the customer portal path and share protocol, host and
                // port with the canonical base URL; e.g. a target on another host fails isSameUrl
                // and the page renders instead.
                if(Objects.nonNull(target) && target.contains("/servicedesk/customer/") && this.isSameUrl(target)) {
                    CacheUtils.setNoCache(response);
                    response.sendRedirect(target);
                    return;
                }
            }
        }
        Map<String, Object> context = new HashMap<>();
        // The user's TOTP entity is converted once and its fields are copied into flat context
        // keys for the template.
        TOTPRepresentation totpRepresentation = dtoConverter2FA.doForward(totpService.getByUser(userProfile));
        context.put("authDetails_userId", totpRepresentation.getUserId());
        context.put("authDetails_secretKey", totpRepresentation.getSecretKey());
        context.put("authDetails_active", totpRepresentation.isActive());
        context.put("authDetails_confirmed", totpRepresentation.isConfirmed());
        context.put("authDetails_userKey", totpRepresentation.getUserKey());
        context.put("authDetails_username", totpRepresentation.getUsername());
        context.put("isUserForced", force2FAService.isUserNeedToSetup2FA(userProfile));
        // Same check as the redirect gate above, now exposed so the template can decide whether to
        // show the reserve codes listed next.
        context.put("isUserMustSeeReserveCodes", secretKeyService.isUserMustSeeCodes(userProfile));
        context.put("reserveCodes", serviceKeyDTOService.transformList(secretKeyService.getByUser(userProfile)));
        context.put("isU2FEnabled", configurationService.getAuthU2FEnable());
        context.put("isAdmin", pluginInfoService.isAdministrator());
        context.put("baseUrl", AppIdUtils.getBaseUrl(request));
        context.put("contextPath", request.getContextPath());
        context.put("decorator", pluginContext.getUserDecorator());
        context.put("plugin_key", pluginContext.getPluginKey());
        context.put("isReadOnlyMode", isReadOnlyMode);
        context.put("atl_token", xsrfTokenService.generatedToken(request, response));
        // The deactivate option is shown unless hiding is configured and the viewer is not an
        // admin; e.g. hide=true with admin=false gives false, hide=true with admin=true gives
        // true.
        context.put("showDisable2fa", !this.configurationService.getHideDeactivate2fa() || this.pluginInfoService.isAdministrator());
        context.put("dialogOld", versionService.isAuiDialogOld());
        context.put("isTrusted", permissionService.isTrusted(userProfile));
        // Lets the shared template switch between the normal and service desk layouts.
        context.put("isServiceDesk", isServiceDesk);
        context.put("hide2faInServiceDesk", this.configurationService.getHide2faInServiceDesk());
        context.put("authTrustedBulkEnable", this.configurationService.getAuthTrustedBulkEnable());
        templateRenderer.render("/templates/user/config/page.vm", context, response.getWriter());
    }

    @Override
    public void doGetServiceDeskUserConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Service desk entry point: same logic as the user settings page with isServiceDesk true
        // and read-only off.
        this.getUserConfig(request, response, false, true);
    }


    @Override
    public void doGetUserManager(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Overload used by the normal servlet; read-only mode is off by default.
        this.doGetUserManager(request, response, false);
    }

    @Override
    public void doGet2FAUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType(ContentType.TEXT_HTML_UTF_8);
        if (!pluginInfoService.isAdministrator()) {
            webSudoManager.enforceWebSudoProtection(request, response);
            return;
        }
        if (!pluginInfoService.isPluginLicensed()) {
            templateRenderer.render("/templates/admin/license/page.vm", response.getWriter());
            return;
        }
        Map<String, Object> context = new HashMap<>();
        context.put("atl_token", xsrfTokenService.generatedToken(request, response));
        // The template is told whether the platform can search users by email so it can offer that
        // search.
        context.put("isPlatformSupportsSearchingByEmail", this.atlassianPlatformManager.isSupportSearchingByEmail());
        templateRenderer.render("/templates/admin/two-fa-users/page.vm", context, response.getWriter());
    }

    @Override
    public void doGetUserManager(HttpServletRequest request, HttpServletResponse response, boolean isReadOnlyMode) throws IOException {
        response.setContentType(ContentType.TEXT_HTML_UTF_8);
        if (!pluginInfoService.isAdministrator()) {
            webSudoManager.enforceWebSudoProtection(request, response);
            return;
        }
        if (!pluginInfoService.isPluginLicensed()) {
            templateRenderer.render("/templates/admin/license/page.vm", response.getWriter());
            return;
        }
        Map<String, Object> context = new HashMap<>();
        // The manager page gets only the read-only flag and an XSRF token; the same admin and
        // licence gate as the other admin pages applies.
        context.put("isReadOnlyMode", isReadOnlyMode);
        context.put("atl_token", xsrfTokenService.generatedToken(request, response));
        templateRenderer.render("/templates/admin/manager/page.vm", context, response.getWriter());
    }

    @Override
    public void doGetLoginPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType(ContentType.TEXT_HTML_UTF_8);
        // The login page is resolved from the remote user on the request, not from userService as
        // on the settings page.
        UserProfile remoteUser = userManager.getRemoteUser(request);
        if (Objects.isNull(remoteUser)) {
            CacheUtils.setNoCache(response);
            response.sendRedirect(request.getContextPath() + "/");
            return;
        }
        // A user without 2FA has nothing to enter here, so they are sent on to the target URL or
        // the root.
        if (!authLoginService.isUserHave2fa()) {
            redirect(request, response);
            return;
        }
        // A session that has already completed 2FA is also sent on, so reloading the login page
        // does not ask for a second code.
        if (authLoginService.isLogged(request.getSession())) {
            redirect(request, response);
            return;
        }
        Map<String, Object> context = getLoginContext(request, response);
        templateRenderer.render("/templates/user/login/page.vm", context, response.getWriter());
    }

    /**
     * Builds the login page model; protected so subclasses can add or override keys before
     * rendering.
     */
    protected Map<String, Object> getLoginContext(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> context = new HashMap<>();
        // Two tokens are placed in the context: atlToken from the platform accessor (created if
        // absent) and atl_token from the plugin's own token service further down.
        context.put("atlToken", tokenAccessor.getXsrfToken(request, response, true));
        context.put("logoutAction", "logout.action");
        context.put("baseUrl", request.getContextPath());
        context.put("isLicensed", pluginInfoService.isPluginLicensed());
        context.put("isU2FEnabled", configurationService.getAuthU2FEnable());
        context.put("isRememberMeFeatureEnabled", configurationService.getRememberMeFeatureEnable());
        // The page treats a user as having a security key if either device service reports one,
        // while is_new_U2F_exist below reflects only the credential service.
        context.put("hasUserU2F", u2FDeviceService.hasRemoteUserU2FDevice() || credentialService.hasRemoteUserU2FDevice());
        context.put("rememberMeExpireHours", configurationService.getRememberMeExpireHours());
        context.put("decorator", pluginContext.getUserDecorator());
        context.put("plugin_key", pluginContext.getPluginKey());
        context.put("isTotp", isTotpLogin(request));
        context.put("isU2F", isU2FLogin(request));
        context.put("isReserve", isReserveLogin(request));
        context.put("size", configurationService.getAuthKeySize());
        context.put("atl_token",xsrfTokenService.generatedToken(request, response));
        // Reflects the credential service alone, so the template can tell that source apart from
        // the combined hasUserU2F flag above.
        context.put("is_new_U2F_exist",credentialService.hasRemoteUserU2FDevice());
        context.put("autoLoginEnable",configurationService.getAutoLoginEnable());
        return context;
    }

    /**
     * Chooses TOTP when no method was requested and U2F is off or the user has no device in
     * u2FDeviceService, or when totp-login-way was requested explicitly.
     */
    protected boolean isTotpLogin(HttpServletRequest request) {
        String way = request.getParameter("enter_2fa_way");
        // With no parameter this is the exact negation of the default branch in isU2FLogin, so
        // exactly one of the two is true; e.g. U2F enabled and a device present gives TOTP false
        // and U2F true.
        return (Objects.isNull(way) && (!configurationService.getAuthU2FEnable() || !u2FDeviceService.hasRemoteUserU2FDevice())) ||
                (Objects.nonNull(way) && way.equals("totp-login-way"));
    }

    /**
     * Chooses U2F by default only when U2F is enabled and u2FDeviceService reports a device for
     * the remote user, or when u2f-login-way was requested.
     */
    protected boolean isU2FLogin(HttpServletRequest request) {
        String way = request.getParameter("enter_2fa_way");
        return (Objects.isNull(way) && configurationService.getAuthU2FEnable() && u2FDeviceService.hasRemoteUserU2FDevice()) ||
                (Objects.nonNull(way) && way.equals("u2f-login-way"));
    }

    /**
     * Reserve codes are never the default; an unknown way value makes all three login flags false.
     */
    protected boolean isReserveLogin(HttpServletRequest request) {
        String way = request.getParameter("enter_2fa_way");
        return Objects.nonNull(way) && way.equals("reserve-key-way");
    }

    /**
     * Sends the user to the requested target when it is on the same origin, otherwise to the
     * application root; caching is disabled first so the redirect response is not stored.
     */
    protected void redirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        CacheUtils.setNoCache(response);
        String targetUrl = request.getParameter("targetUrl");
        // A relative target such as "/browse/X" cannot be parsed by URL, so isSameUrl returns
        // false and the user goes to the root instead.
        if(Objects.nonNull(targetUrl) && this.isSameUrl(targetUrl)) {
            response.sendRedirect(this.removeXSS(targetUrl));
        }
        else {
            response.sendRedirect(request.getContextPath() + "/");
        }
    }


    @Override
    public void doGetLockedPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType(ContentType.TEXT_HTML_UTF_8);
        Map<String, Object> context = new HashMap<>();
        // The header is set before any branch, so it is present on both the rendered lock page and
        // the redirect.
        response.setHeader("ALPHA_SERVE_LOCKED", "true");
        UserProfile remoteUser = userManager.getRemoteUser(request);
        // The lock page is shown only when there is a remote user, brute-force protection is
        // enabled, and that user's key is currently locked for this request.
        if (!Objects.isNull(remoteUser) && configurationService.getAuthBruteForceEnable() && failLogin2FAService.isLocked(remoteUser.getUserKey().getStringValue(), request)) {
            context.put("lockoutPeriod", configurationService.getLockoutPeriod());
            context.put("decorator", pluginContext.getUserDecorator());
            context.put("atl_token", xsrfTokenService.generatedToken(request, response));
            templateRenderer.render("/templates/user/locked/page.vm", context, response.getWriter());
            return;
        }
        // Every other case, including anonymous callers, falls through to a non-cached redirect to
        // the root.
        CacheUtils.setNoCache(response);
        response.sendRedirect(request.getContextPath() + "/");
    }

    /**
     * Strips script-like fragments from a link by applying the patterns below in order, each on
     * the result of the previous one; null or empty input is returned unchanged.
     */
    protected String removeXSS(String link) {
        if (!StringUtils.isEmpty(link)) {
            //remove script
            Pattern pattern = Pattern.compile("<script>(.*?)</script>", Pattern.CASE_INSENSITIVE);
            // This first pattern lacks DOTALL, so a block spanning a line break is not matched
            // here; its tags are still removed by the later closing-tag and opening-tag patterns.
            link = pattern.matcher(link).replaceAll("");

            //remove src attributes
            pattern = Pattern.compile("src[\r\n]*=[\r\n]*\\\'(.*?)\\\'",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            // Removes a single-quoted src value including the attribute name; the double-quoted
            // form is handled next.
            link = pattern.matcher(link).replaceAll("");

            pattern = Pattern.compile("src[\r\n]*=[\r\n]*\\\"(.*?)\\\"",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            link = pattern.matcher(link).replaceAll("");

            // Removes closing tags left behind after whole blocks were removed above.
            pattern = Pattern.compile("</script>", Pattern.CASE_INSENSITIVE);
            link = pattern.matcher(link).replaceAll("");

            // Removes opening script tags with any attributes, e.g. "<SCRIPT type=x>" becomes
            // empty.
            pattern = Pattern.compile("<script(.*?)>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
                    | Pattern.DOTALL);
            link = pattern.matcher(link).replaceAll("");

            pattern = Pattern
                    .compile("eval\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            link = pattern.matcher(link).replaceAll("");

            pattern = Pattern.compile("expression\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
                    | Pattern.DOTALL);
            link = pattern.matcher(link).replaceAll("");

            pattern = Pattern.compile("javascript:", Pattern.CASE_INSENSITIVE);
            link = pattern.matcher(link).replaceAll("");

            pattern = Pattern.compile("vbscript:", Pattern.CASE_INSENSITIVE);
            link = pattern.matcher(link).replaceAll("");

            // Removes from onload up to the first following equals sign, so "onload=f()" leaves
            // "f()".
            pattern = Pattern.compile("onload(.*?)=",
                            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            link = pattern.matcher(link).replaceAll("");
        }
        // The returned link keeps everything the patterns did not match, including path and query.
        return link;
    }

    /**
     * True only when the target parses as an absolute URL with the same protocol, host and port as
     * the canonical base URL; path and query are not compared.
     */
    protected boolean isSameUrl(String url) {
        try {
            // Reads the base URL on each call; a malformed base or target both land in the catch
            // below.
            URL urlOne = canonicalBaseUrl.getOrThrow();
            URL urlTwo = new URL(url);
            if(urlOne.getProtocol().equals(urlTwo.getProtocol()) &&
                    urlOne.getHost().equals(urlTwo.getHost()) &&
                    urlOne.getPort() == urlTwo.getPort()) {
                return true;
            }
        } catch (MalformedURLException e) {
            // Logs the parse failure and returns false, so callers fall back to the root redirect
            // or render the page instead.
            log.error("Not valid url: " + e.getMessage(),e);
            return false;
        }
        return false;
    }

}
