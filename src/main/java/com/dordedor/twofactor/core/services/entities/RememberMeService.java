/*
 * Declares the remember-me records that let a user skip repeated two-factor checks. Records are
 * stored per user key with a date. The service marks a request as remembered, reads that state
 * back, and removes expired or per-user records, including cluster-session ones.
 */
package com.dordedor.twofactor.core.services.entities;

import com.dordedor.twofactor.core.model.entities.RememberMe;
import com.dordedor.twofactor.core.model.exceptions.NotFoundException;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.sal.api.user.UserProfile;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@Transactional
public interface RememberMeService {
    RememberMe add(Date date, String userKey);

    /**
     * Throws NotFoundException when no record matches the user key and hash.
     */
    RememberMe getByUserKey(String userKey, String hash) throws NotFoundException;

    void deleteByExpiredDate();
    void deleteRememberedUserClusterByUserKey(String userKey);

    /**
     * Overload that also takes the session and removes the user's cluster-session attribute.
     */
    void deleteRememberedUserClusterByUserKey(HttpSession session, String userKey);

    /**
     * Writes remembered state for the current request and response; the flag chooses whether the
     * user is remembered.
     */
    void rememberUser(HttpServletRequest request, HttpServletResponse response, boolean isRemembered);
    void rememberUserClusterSession(HttpServletRequest request, HttpServletResponse response);

    boolean isUserRemembered(HttpServletRequest req, UserProfile user);
    /**
     * Checks the cluster-session form of remembered state, separate from isUserRemembered.
     */
    boolean isUserClusterSessionRemembered(HttpServletRequest req, UserProfile user);
}
