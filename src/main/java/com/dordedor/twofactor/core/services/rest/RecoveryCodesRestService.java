/*
 * Declares a single REST operation that returns codes for the caller, taking both the request and
 * the response, with RestService's response helpers and transactional marking.
 */
package com.dordedor.twofactor.core.services.rest;

import com.dordedor.twofactor.core.services.rest.core.RestService;
import com.atlassian.activeobjects.tx.Transactional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

@Transactional
public interface RecoveryCodesRestService extends RestService {

    Response getCodes(HttpServletRequest request, HttpServletResponse response);

}
