/*
 * Decides whether the current remote user must complete a second factor for a request. It loads
 * the user's cached 2FA record, runs the shared AuthFilterManager evaluation with that record, the
 * request path and every injected service, and reduces the resulting FilterState to a boolean. The
 * service adds no decision rules of its own beyond that mapping.
 */
package com.dordedor.twofactor.core.services.impl;

import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.dordedor.twofactor.core.security.AuthFilterManager;
import com.dordedor.twofactor.core.security.FilterState;
import com.dordedor.twofactor.core.services.AuthLoginService;
import com.dordedor.twofactor.core.services.ClusterService;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.Force2FAService;
import com.dordedor.twofactor.core.services.ServiceDeskService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.services.entities.FailLogin2FAService;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.services.entities.RememberMeService;
import com.dordedor.twofactor.core.utils.UrlUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Qualifier;

@Named
public class ServiceDeskServiceImpl implements ServiceDeskService {

    /**
     * These services are held only so that all of them can be handed to getAuthResult.
     */
    private final AuthLoginService authLoginService;
    private final LoggerActionService loggerActionService;
    private final RememberMeService rememberMeService;
    private final IpFilterService ipFilterService;
    private final Auth2FAService auth2FAService;
    private final Force2FAService force2FAService;
    private final ConfigurationService configurationService;
    @ComponentImport
    private final UserManager userManager;
    private final FailLogin2FAService failLogin2FAService;
    private final AuthFilterManager authFilterManager;
    @ComponentImport
    private final PluginAccessor pluginAccessor;
    private final ClusterService clusterService;

    @Inject
    public ServiceDeskServiceImpl(final AuthLoginService authLoginService,
                                  final LoggerActionService loggerActionService,
                                  final RememberMeService rememberMeService,
                                  final IpFilterService ipFilterService,
                                  final Auth2FAService auth2FAService,
                                  final Force2FAService force2FAService,
                                  final ConfigurationService configurationService,
                                  @Qualifier("userManager") final UserManager userManager,
                                  final FailLogin2FAService failLogin2FAService,
                                  final PluginAccessor pluginAccessor,
                                  final ClusterService clusterService,
                                  final AuthFilterManager authFilterManager) {
        this.authLoginService = authLoginService;
        this.loggerActionService = loggerActionService;
        this.rememberMeService = rememberMeService;
        this.ipFilterService = ipFilterService;
        this.auth2FAService = auth2FAService;
        this.force2FAService = force2FAService;
        this.configurationService = configurationService;
        this.userManager = userManager;
        this.failLogin2FAService = failLogin2FAService;
        this.pluginAccessor = pluginAccessor;
        this.authFilterManager = authFilterManager;
        this.clusterService = clusterService;
    }

    @Override
    public boolean isRequired2fa(final HttpServletRequest request, final HttpServletResponse response) {
        // A logged-in user is required, because user is dereferenced on the next line without a
        // check.
        UserProfile user = userManager.getRemoteUser();
        // The user's 2FA state is read through the cached wrapper, looked up by user key.
        Auth2FACacheWrapper auth2FA = auth2FAService.getWrappedEntityByUserKey(user.getUserKey());
        // The path passed in is derived from the request URI by UrlUtils.getRequestPath, and the
        // evaluation depends on it as well as on the user and settings.
        FilterState authResult = authFilterManager.getAuthResult(auth2FAService, authLoginService,
                loggerActionService, rememberMeService,ipFilterService, request,
                force2FAService, configurationService, failLogin2FAService,
                pluginAccessor, auth2FA, user, clusterService, UrlUtils.getRequestPath(request.getRequestURI()));

        // FORCE, NOT_ALLOWED and LOCKED fall through to true. Every other state, including any
        // constant added to FilterState later, gives false.
        switch (authResult) {
            case FORCE:
            case NOT_ALLOWED:
            case LOCKED:
                return true;
            default:
                return false;
        }
    }
}
