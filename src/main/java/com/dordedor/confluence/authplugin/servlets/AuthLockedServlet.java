/*
 * Handles GET requests for the locked page by passing the request and response unchanged to the
 * shared ServletService. The servlet holds no state besides the injected service, so the page's
 * behaviour is decided entirely there.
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
public class AuthLockedServlet extends HttpServlet {
    private final ServletService servletService;

    @Inject
    public AuthLockedServlet(ServletService servletService) {
        this.servletService = servletService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        servletService.doGetLockedPage(req, resp);
    }
}
