/*
 * Answers GET requests for the per-user configuration page through the shared ServletService. Each
 * request first reads Confluence's read-only access mode from AccessModeService and hands that
 * flag to the service together with the request and response.
 */
package com.dordedor.confluence.authplugin.servlets;

import com.dordedor.twofactor.core.services.servlets.ServletService;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Named
public class AuthUserConfigServlet extends HttpServlet {
    @ComponentImport("com.atlassian.confluence.api.service.accessmode.AccessModeService")
    private final AccessModeService accessModeService;
    private ServletService servletService;

    @Inject
    public AuthUserConfigServlet(final AccessModeService accessModeService,
                                 final ServletService servletService) {
        this.accessModeService = accessModeService;
        this.servletService = servletService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Read-only mode is checked per request, so the page reflects a mode switch without a
        // restart; rendering and any refusal of changes happen inside ServletService.
        servletService.doGetUserConfig(req, resp, accessModeService.isReadOnlyAccessModeEnabled());
    }
}
