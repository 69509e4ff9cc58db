// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.sal.api.websudo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WebSudoManager {
    /** Sends the user on to re-authenticate (e.g. a redirect to the login page). */
    void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response);
}
