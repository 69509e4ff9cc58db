/*
 * Declares two REST operations, one that adds an IpFilterDTO entry and one that deletes one; each
 * takes the request and the response, and both share RestService's response helpers.
 */
package com.dordedor.twofactor.core.services.rest;

import com.dordedor.twofactor.core.dtolayer.dtos.IpFilterDTO;
import com.dordedor.twofactor.core.services.rest.core.RestService;
import com.atlassian.activeobjects.tx.Transactional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

@Transactional
public interface IpWhitelistRestService extends RestService {

    Response add(HttpServletRequest request, HttpServletResponse response, IpFilterDTO ipFilterDTO);

    Response delete(HttpServletRequest request, HttpServletResponse response, IpFilterDTO ipFilterDTO);


}
