/*
 * Declares one REST operation that returns users selected by a TwoFAUsersRequestDTO; like its
 * siblings it is @Transactional and builds responses with RestService's default methods.
 */
package com.dordedor.twofactor.core.services.rest;

import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAUsersRequestDTO;
import com.dordedor.twofactor.core.services.rest.core.RestService;
import com.atlassian.activeobjects.tx.Transactional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

@Transactional
public interface TwoFAUsersRestService extends RestService {

    Response getUsers(HttpServletRequest request, HttpServletResponse response, TwoFAUsersRequestDTO twoFAUsersRequestDTO);

}
