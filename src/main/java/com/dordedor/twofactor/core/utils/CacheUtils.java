/*
 * Sets headers that stop browsers and proxies caching a response, covering HTTP/1.1 and HTTP/1.0
 * caches.
 */
package com.dordedor.twofactor.core.utils;

import javax.servlet.http.HttpServletResponse;

public class CacheUtils {

    public static void setNoCache(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        // An Expires date of zero is already past, so the response counts as expired.
        response.setDateHeader("Expires", 0);
    }
}
