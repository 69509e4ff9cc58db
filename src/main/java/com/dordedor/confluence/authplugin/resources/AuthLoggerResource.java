/*
 * Exposes the auth log over REST: deleting logs, fetching a filtered page and exporting. Each
 * endpoint hands the servlet request, and where it has them the response and body DTO, to the
 * logger service, which builds the Response. Only the export endpoint does work of its own. It
 * assembles a filter from query parameters and parses the two date parameters.
 */
package com.dordedor.confluence.authplugin.resources;

import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionFilterDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.logger.LoggerDateDTO;
import com.dordedor.twofactor.core.services.rest.LoggerRestService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.xwork.RequireSecurityToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Named
@Path("/authlogger")
public class AuthLoggerResource {

    private LoggerRestService loggerRestService;

    @Inject
    public AuthLoggerResource(LoggerRestService loggerRestService) {
        this.loggerRestService = loggerRestService;
    }

    /**
     * A token-protected JSON POST. The deletion criteria arrive in the LoggerDateDTO body
     * unchanged.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/delete")
    public final Response delete(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            LoggerDateDTO loggerDateDTO) {

        return loggerRestService.deleteLogs(request, response, loggerDateDTO);
    }

    /**
     * The {page} segment is matched but not bound to any parameter, so only the filter body
     * reaches the service. This endpoint stays reachable in read-only access mode.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("{page}")
    @RequireSecurityToken(true)
    @ReadOnlyAccessAllowed
    public final Response get(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            LogActionFilterDTO logActionFilterDTO) {

        return loggerRestService.getPage(request, response, logActionFilterDTO);

    }

    @GET
    @Path("/export")
    public final Response exportLogs(
            @Context HttpServletRequest request,
            @QueryParam("startDate") String startDate,
            @QueryParam("finishDate") String finishDate,
            @QueryParam("username") String username,
            @QueryParam("action") String action,
            @QueryParam("userIp") String userIp,
            @QueryParam("type") String type) {

        // An absent or unparseable date becomes null in the filter. The type parameter is not part
        // of the filter and goes to the service as a separate argument.
        LogActionFilterDTO logActionFilterDTO = LogActionFilterDTO.shortBuilder()
                .startDate(parseDate(startDate))
                .finishDate(parseDate(finishDate))
                .username(username)
                .action(action)
                .userIp(userIp)
                .build();

        return loggerRestService.exportLogs(request, logActionFilterDTO, type);
    }

    /**
     * Parses a year-month-day string. Null input and a ParseException both give null, so callers
     * cannot tell a missing date from a malformed one. DateFormat.parse reads from the start and
     * ignores trailing text, and the formatter is lenient by default, so out-of-range fields roll
     * over. A new SimpleDateFormat is created on each call, so no instance of this non-thread-safe
     * class is shared between requests.
     */
    private Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

}
