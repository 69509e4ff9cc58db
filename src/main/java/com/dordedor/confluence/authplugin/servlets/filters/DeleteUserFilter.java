/*
 * Intercepts requests for the user-removal confirmation action and routes them through
 * FilterService's delete-user handling, while every other request passes straight down the filter
 * chain. The check runs on a normalized request URI.
 */
package com.dordedor.confluence.authplugin.servlets.filters;

import com.dordedor.twofactor.core.services.servlets.FilterService;
import com.dordedor.twofactor.core.utils.UrlUtils;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

@Named
public class DeleteUserFilter implements Filter {
    private final FilterService filterService;

    @Inject
    public DeleteUserFilter(FilterService filterService) {
        this.filterService = filterService;
    }

    @Override
    public void init(FilterConfig filterConfig) {

    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        // The cast assumes an HTTP request; the filter only works in an HTTP servlet container.
        HttpServletRequest request = ((HttpServletRequest) req);
        // Normalizing first and then using contains means the match is found anywhere in the path,
        // so a context prefix such as /wiki/admin/users/removeuser-confirm.action still matches.
        if (UrlUtils.normalizeURL(request.getRequestURI()).contains("admin/users/removeuser-confirm.action")) {
            filterService.doDeleteUserFilter(req, res, chain);
        } else {
            // Non-matching requests must be passed on here, or they would stop at this filter with
            // no response.
            chain.doFilter(req, res);
        }
    }

    @Override
    public void destroy() {
    }
}
