/*
 * Creates HttpOnly cookies whose path and secure flag follow the request, and reads a cookie's
 * value back by its exact name. createCookie sets neither a maximum age nor a domain, so the
 * cookie lasts for the browser session and is sent only to the host that issued it.
 */
package com.dordedor.twofactor.core.utils;

import java.util.Arrays;
import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class CookieUtils {

    /**
     * HttpOnly cookie scoped to the application's context path, secure on https requests.
     */
    public static Cookie createCookie(String name, String value, HttpServletRequest request) {
        Cookie cookie = new Cookie(name, value);
        // An empty context path would give the cookie an empty path, so the root path is used
        // instead.
        cookie.setPath(StringUtils.isEmpty(request.getContextPath()) ? "/" : request.getContextPath());
        cookie.setHttpOnly(true);
        // The secure flag mirrors the request, so a cookie created over plain http is not marked
        // secure.
        cookie.setSecure(request.isSecure());
        return cookie;
    }

    /**
     * Returns null when the request has no cookie of that name.
     */
    public static String getCookieValue(String name, HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (Objects.isNull(cookies)) {
            return null;
        }
        // Name matching is case-sensitive, and when a name appears twice the first cookie in
        // request order wins.
        return Arrays.stream(cookies)
                .filter(cookie -> name.equals(cookie.getName()))
                .map(Cookie::getValue)
                .findFirst()
                .orElse(null);
    }
}
