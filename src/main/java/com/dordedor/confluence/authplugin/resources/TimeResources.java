/*
 * Reports whether server time is synchronized through one GET that needs no security token and no
 * request context. The time service builds the Response.
 */
package com.dordedor.confluence.authplugin.resources;

import com.dordedor.twofactor.core.services.rest.TimeRestService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Named
@Path("/time_service")
public class TimeResources {

    private TimeRestService timeRestService;

    @Inject
    public TimeResources(TimeRestService timeRestService) {
        this.timeRestService = timeRestService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/get_ntp_time_sync")
    public final Response isTimeSynchronized() {
        return timeRestService.isTimeSynchronized();
    }

}
