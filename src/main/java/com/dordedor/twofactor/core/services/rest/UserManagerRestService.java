/*
 * Declares REST lookups that search users by a UsernameDTO and groups by a GroupDTO, plus a logout
 * operation that takes only the servlet request and response. All three return a JAX-RS Response.
 */
package com.dordedor.twofactor.core.services.rest;

import com.dordedor.twofactor.core.dtolayer.dtos.GroupDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.UsernameDTO;
import com.dordedor.twofactor.core.services.rest.core.RestService;
import com.atlassian.activeobjects.tx.Transactional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

@Transactional
public interface UserManagerRestService extends RestService {

    Response findUsers(HttpServletRequest request, HttpServletResponse response, UsernameDTO usernameDTO);

    Response findGroups(HttpServletRequest request, HttpServletResponse response, GroupDTO groupDTO);

    Response logout(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse);
}
