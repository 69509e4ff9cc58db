/*
 * Finishes a second-factor attempt for a user. On success it marks the session as
 * 2FA-authenticated, writes an audit entry, and then sets remember-me state for the browser and
 * for the cluster session, in that order. On failure it writes a failure audit entry and records a
 * failed attempt keyed by user key and client IPs.
 */
package com.dordedor.twofactor.core.services.impl;

import com.dordedor.twofactor.core.model.AuthType;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.services.AuthLoginService;
import com.dordedor.twofactor.core.services.LoginActionService;
import com.dordedor.twofactor.core.services.entities.FailLogin2FAService;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.services.entities.RememberMeService;
import com.atlassian.sal.api.user.UserProfile;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Named
public class LoginActionServiceImpl implements LoginActionService {
    private final RememberMeService rememberMeService;
    private final AuthLoginService authLoginService;
    private final IpFilterService ipFilterService;
    private final LoggerActionService loggerActionService;
    private final FailLogin2FAService failLogin2FAService;

    @Inject
    public LoginActionServiceImpl(RememberMeService rememberMeService,
                                  AuthLoginService authLoginService,
                                  IpFilterService ipFilterService,
                                  LoggerActionService loggerActionService,
                                  FailLogin2FAService failLogin2FAService) {
        this.rememberMeService = rememberMeService;
        this.authLoginService = authLoginService;
        this.ipFilterService = ipFilterService;
        this.loggerActionService = loggerActionService;
        this.failLogin2FAService = failLogin2FAService;
    }

    /**
     * The session is marked first, and the remember-me steps run last. rememberUser receives the
     * caller's rememberMe choice, while the cluster-session step runs whatever that choice is.
     */
    @Override
    public void login(UserProfile userProfile, HttpServletRequest req, HttpServletResponse resp, AuthType authType, boolean rememberMe) {
        this.authLoginService.login2fa(req.getSession());
        LogActionType actionType;
        // Enabling a security key through TOTP is logged as ADD; every other auth type counts as a
        // successful 2FA pass.
        switch (authType) {
            case TOTP_ENABLE_SECURITY_KEY:
                actionType = LogActionType.ADD;
                break;
            default:
                actionType = LogActionType.PASS_2FA_SUCCESS;
                break;
        }
        this.loggerActionService.add(userProfile.getUsername(), actionType, this.ipFilterService.getClientIpAddress(req));
        this.rememberMeService.rememberUser(req, resp, rememberMe);
        this.rememberMeService.rememberUserClusterSession(req, resp);
    }

    /**
     * userProfile must be non-null. The client IPs are looked up twice: once for the audit entry
     * and once for the failed-login record, after convertIpToString.
     */
    @Override
    public void failLogin(UserProfile userProfile, HttpServletRequest request) {
        this.loggerActionService.add(userProfile.getUsername(), LogActionType.PASS_2FA_FAILED, this.ipFilterService.getClientIpAddress(request));
        this.failLogin2FAService.add(userProfile.getUserKey().getStringValue(),
                this.failLogin2FAService.convertIpToString(this.ipFilterService.getClientIpAddress(request)));
    }
}
