// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.sal.api.xsrf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface XsrfTokenAccessor {
    /** The request's XSRF token; when missing and create is true, a new one is made. */
    String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create);
}
