/*
 * Returns a token string, given both the request and the response.
 */
package com.dordedor.twofactor.core.services;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface XsrfTokenService {
    String generatedToken(HttpServletRequest request, HttpServletResponse response);
}
