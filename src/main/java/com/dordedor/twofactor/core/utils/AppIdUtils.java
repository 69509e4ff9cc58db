/*
 * Derives the request's origin from its scheme, server name and port, and getBaseUrl appends the
 * context path to that origin.
 */
package com.dordedor.twofactor.core.utils;

import javax.servlet.http.HttpServletRequest;

public class AppIdUtils {

    /**
     * Origin of the request, scheme://host with the port only when it is not the scheme's default.
     */
    public static String getAppId(HttpServletRequest request) {
        String scheme = request.getScheme();
        int port = request.getServerPort();
        boolean defaultPort = port <= 0
                || ("http".equalsIgnoreCase(scheme) && port == 80)
                || ("https".equalsIgnoreCase(scheme) && port == 443);
        return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port);
    }

    public static String getBaseUrl(HttpServletRequest request) {
        return getAppId(request) + request.getContextPath();
    }
}
