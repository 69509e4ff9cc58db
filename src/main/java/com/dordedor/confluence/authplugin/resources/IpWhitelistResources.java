/*
 * Adds and removes IP whitelist entries over REST. Both endpoints are token-protected POSTs. Each
 * passes the servlet request, the response and an IP filter DTO to the whitelist service, which
 * builds the Response.
 */
package com.dordedor.confluence.authplugin.resources;

import com.dordedor.twofactor.core.dtolayer.dtos.IpFilterDTO;
import com.dordedor.twofactor.core.services.rest.IpWhitelistRestService;
import com.atlassian.xwork.RequireSecurityToken;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Named
@Path("/ipfilterconfig")
public class IpWhitelistResources {

    private IpWhitelistRestService ipWhitelistRestService;

    @Inject
    public IpWhitelistResources(IpWhitelistRestService ipWhitelistRestService) {
        this.ipWhitelistRestService = ipWhitelistRestService;
    }

    /**
     * The JSON body is deserialized into the IP filter DTO that describes the entry to add.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/add")
    public final Response add(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            IpFilterDTO ipFilterDTO) {

        return ipWhitelistRestService.add(request, response, ipFilterDTO);
    }

    /**
     * Receives the same DTO type as add. The service decides which entry is removed.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/delete")
    public final Response delete(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            IpFilterDTO ipFilterDTO) {

        return ipWhitelistRestService.delete(request, response, ipFilterDTO);
    }

}
