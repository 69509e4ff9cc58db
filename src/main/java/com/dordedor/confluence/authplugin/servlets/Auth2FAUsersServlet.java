/*
 * Serves GET requests by passing the request and response straight to the shared ServletService,
 * which renders the 2FA users page. The servlet keeps no state besides the injected service, so
 * all behaviour changes belong in ServletService.
 */
package com.dordedor.confluence.authplugin.servlets;

import com.dordedor.twofactor.core.services.servlets.ServletService;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Named
public class Auth2FAUsersServlet extends HttpServlet {
    private final ServletService servletService;

    @Inject
    public Auth2FAUsersServlet(ServletService servletService) {
        this.servletService = servletService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        servletService.doGet2FAUsers(req, resp);
    }
}
