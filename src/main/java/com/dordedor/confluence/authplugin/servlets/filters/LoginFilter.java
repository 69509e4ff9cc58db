/*
 * Servlet filter that sends every request through FilterService's login handling together with
 * Confluence's current read-only access mode. Both services are injected; the read-only flag is
 * read from AccessModeService on each request and passed with the request, response and chain, so
 * FilterService decides whether to continue the chain. init and destroy are no-ops.
 */
package com.dordedor.confluence.authplugin.servlets.filters;

import com.dordedor.twofactor.core.services.servlets.FilterService;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

@Named
public class LoginFilter implements Filter {
    private final FilterService filterService;
    /**
     * Host component imported through the Atlassian Spring scanner; the plugin does not create it.
     */
    @ComponentImport("com.atlassian.confluence.api.service.accessmode.AccessModeService")
    private final AccessModeService accessModeService;


    @Inject
    public LoginFilter(FilterService filterService,
                       AccessModeService accessModeService) {
        this.filterService = filterService;
        this.accessModeService = accessModeService;
    }

    @Override
    public void init(FilterConfig filterConfig){}

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Querying the access mode per request keeps the login handling in step with a read-only
        // switch made while the plugin runs; whether the chain continues is up to FilterService.
        filterService.doLoginFilter(servletRequest, servletResponse, filterChain, accessModeService.isReadOnlyAccessModeEnabled());
    }

    @Override
    public void destroy(){}
}
