/*
 * Servlet filter that hands every request it sees, along with the filter chain, to FilterService's
 * mobile-login pre-dispatch logic. Because the chain is passed on, whether the request continues
 * down the chain is decided by FilterService, not here. The init and destroy hooks are empty, as
 * the filter needs no setup or cleanup.
 */
package com.dordedor.confluence.authplugin.servlets.filters;

import com.dordedor.twofactor.core.services.servlets.FilterService;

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
public class BeforeDispatchMobileLoginFilter implements Filter {
    private final FilterService filterService;

    @Inject
    public BeforeDispatchMobileLoginFilter(FilterService filterService) {
        this.filterService = filterService;
    }

    @Override
    public void init(FilterConfig filterConfig) {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // No URL check is made here; which requests reach this filter depends on its mapping, and
        // FilterService must call the chain for the request to proceed.
        filterService.doBeforeDispatchMobileLoginFilter(servletRequest, servletResponse, filterChain);
    }

    @Override
    public void destroy() {

    }
}
