/*
 * Serves recovery codes as plain text through one GET endpoint, delegating entirely to the
 * recovery codes service with the servlet request and response.
 */
package com.dordedor.confluence.authplugin.resources;

import com.dordedor.twofactor.core.services.rest.RecoveryCodesRestService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Named
@Path("/savecodes")
public class SaveCodesResource {

    private RecoveryCodesRestService recoveryCodesRest;

    @Inject
    public SaveCodesResource(RecoveryCodesRestService recoveryCodesRest) {
        this.recoveryCodesRest = recoveryCodesRest;
    }

    /**
     * Unlike the POST endpoints in these resources, no security token is required here. The
     * response type is text/plain, not JSON.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/get")
    public final Response get(@Context HttpServletRequest request,
                              @Context HttpServletResponse response) {

        return recoveryCodesRest.getCodes(request, response);
    }
}
