// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.xwork;

import java.security.SecureRandom;
import java.util.HexFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** One random token per HTTP session, kept as a session attribute; the same on every call. */
public class SimpleXsrfTokenGenerator {
    private static final String SESSION_ATTRIBUTE = SimpleXsrfTokenGenerator.class.getName() + ".token";
    private static final SecureRandom RANDOM = new SecureRandom();

    public String generateToken(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        synchronized (session) {
            Object token = session.getAttribute(SESSION_ATTRIBUTE);
            if (token == null) {
                byte[] bytes = new byte[20];
                RANDOM.nextBytes(bytes);
                token = HexFormat.of().formatHex(bytes);
                session.setAttribute(SESSION_ATTRIBUTE, token);
            }
            return (String) token;
        }
    }
}
