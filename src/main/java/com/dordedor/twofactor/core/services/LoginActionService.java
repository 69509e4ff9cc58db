/*
 * Records login outcomes. login takes the auth type used and the remember-me choice along with
 * request and response, while failLogin needs only the profile and the request.
 */
package com.dordedor.twofactor.core.services;

import com.dordedor.twofactor.core.model.AuthType;
import com.atlassian.sal.api.user.UserProfile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface LoginActionService {
    void login(UserProfile userProfile, HttpServletRequest request, HttpServletResponse response, AuthType authType, boolean rememberStatus);
    void failLogin(UserProfile userProfile, HttpServletRequest request);
}
