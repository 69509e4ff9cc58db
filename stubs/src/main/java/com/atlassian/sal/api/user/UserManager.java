// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    /** The logged-in user of the current request, or null. */
    UserProfile getRemoteUser();

    UserProfile getRemoteUser(HttpServletRequest request);

    /** Null when no such user. */
    UserProfile getUserProfile(String username);

    UserProfile getUserProfile(UserKey userKey);

    boolean isUserInGroup(UserKey userKey, String group);

    boolean isAdmin(UserKey userKey);

    boolean isSystemAdmin(UserKey userKey);
}
