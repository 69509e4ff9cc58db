/*
 * Declares the handlers that render the plugin's pages: admin configuration, logger, user
 * configuration, user management, the 2FA user list, service-desk user configuration, login and
 * locked pages. Each writes its output to the HttpServletResponse and may throw IOException. The
 * Active Objects @Transactional annotation marks every handler for transactional execution.
 */
package com.dordedor.twofactor.core.services.servlets;

import com.atlassian.activeobjects.tx.Transactional;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Transactional
public interface ServletService {
    /**
     * Declared in an interface, this Velocity template path is implicitly public static final and
     * visible to every implementer.
     */
    public final static String UNLICENSED_PAGE = "/templates/admin/license/page.vm";

    void doGetAdminConfig(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    /**
     * Variant carrying a read-only flag, as do the overloads of doGetUserConfig and
     * doGetUserManager.
     */
    void doGetAdminConfig(HttpServletRequest req, HttpServletResponse resp, boolean isReadOnlyMode) throws IOException;

    void doGetLogger(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    void doGetUserConfig(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    void doGetUserConfig(HttpServletRequest req, HttpServletResponse resp, boolean isReadOnlyMode) throws IOException;

    void doGetUserManager(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    void doGet2FAUsers(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    void doGetServiceDeskUserConfig(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    void doGetUserManager(HttpServletRequest req, HttpServletResponse resp, boolean isReadOnlyMode) throws IOException;

    void doGetLoginPage(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    void doGetLockedPage(HttpServletRequest req, HttpServletResponse resp) throws IOException;

}
