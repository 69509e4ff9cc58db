/*
 * Transactional check of whether a request needs two-factor; the response is passed in as well.
 */
package com.dordedor.twofactor.core.services;

import com.atlassian.activeobjects.tx.Transactional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Transactional
public interface ServiceDeskService {
    boolean isRequired2fa(HttpServletRequest request, HttpServletResponse response);
}
