/*
 * Returns users requested by criteria through one token-protected POST. It passes the servlet
 * request, the response and the request DTO to the two-factor users service.
 */
package com.dordedor.confluence.authplugin.resources;

import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAUsersRequestDTO;
import com.dordedor.twofactor.core.services.rest.TwoFAUsersRestService;
import com.atlassian.xwork.RequireSecurityToken;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Named
@Path("/tfausers")
public class TwoFAUsersResources {

    private final TwoFAUsersRestService twoFAUsersRestService;

    @Inject
    public TwoFAUsersResources(TwoFAUsersRestService twoFAUsersRestService) {
        this.twoFAUsersRestService = twoFAUsersRestService;
    }

    /**
     * A POST rather than a GET, so the request criteria travel in a JSON body deserialized into
     * the request DTO.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/getUsers")
    public final Response getRequestedUsers(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            TwoFAUsersRequestDTO requestDTO) {
        return twoFAUsersRestService.getUsers(request, response, requestDTO);
    }
}
