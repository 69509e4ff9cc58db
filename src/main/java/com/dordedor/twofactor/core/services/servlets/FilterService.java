/*
 * Declares the servlet-filter entry points for the login check, user deletion, the two
 * mobile-login stages and the XSRF check. Each receives the FilterChain, so the implementation
 * decides whether the request continues down the chain. The Active Objects @Transactional
 * annotation marks these methods to run inside a transaction.
 */
package com.dordedor.twofactor.core.services.servlets;

import com.atlassian.activeobjects.tx.Transactional;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

@Transactional
public interface FilterService {
    void doLoginFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;

    /**
     * Same login filter with an explicit read-only flag; the three-argument form carries no flag.
     */
    void doLoginFilter(ServletRequest request, ServletResponse response, FilterChain chain, boolean isReadOnlyMode) throws IOException, ServletException;

    void doDeleteUserFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;

    void doBeforeMobileLoginFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;

    void doBeforeDispatchMobileLoginFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;

    void doXsrfFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;
}
