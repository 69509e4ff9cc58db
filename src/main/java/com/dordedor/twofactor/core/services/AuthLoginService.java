/*
 * Tracks the second-factor state held in the HTTP session. login2fa marks a session and logout2fa
 * clears it. The is- queries report whether a session or a given user has passed, is permitted,
 * has two-factor set up, or must see codes.
 */
package com.dordedor.twofactor.core.services;

import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.dordedor.twofactor.core.model.exceptions.ForceException;
import com.dordedor.twofactor.core.model.exceptions.LockedException;
import com.atlassian.sal.api.user.UserProfile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public interface AuthLoginService {

    void login2fa(HttpSession session);

    void login2fa(HttpSession session, UserProfile userProfile);

    void logout2fa(HttpSession session);

    boolean isLogged2fa(HttpSession session);

    boolean isLogged2fa(HttpSession session, UserProfile userProfile);

    boolean isLoggedByIp(HttpSession session);

    boolean isPermitted(HttpSession session);

    boolean isLogged(HttpSession session);

    /**
     * This overload takes an Auth2FACacheWrapper supplied by the caller.
     */
    boolean isLogged(HttpSession session, Auth2FACacheWrapper wrapper);

    boolean isUserHave2fa();

    boolean isUserHave2fa(String username);

    /**
     * Besides answering true or false, it may end in LockedException or ForceException.
     */
    boolean isAllowedMobile(HttpServletRequest request, String username, boolean isReadOnlyMode) throws LockedException, ForceException;

    boolean isUserMustSeeCodes();

    boolean isServiceDeskFromAjax(HttpServletRequest servletRequest);
}
