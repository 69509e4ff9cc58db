package com.dordedor.twofactor.core.services.rest;

import com.dordedor.twofactor.core.dtolayer.dtos.ConfigDTO;
import com.dordedor.twofactor.core.services.rest.core.RestService;
import com.atlassian.activeobjects.tx.Transactional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

@Transactional
public interface ConfigRestService extends RestService {

    /**
     * Delete all plugin info from the database.
     *
     * @param httpServletRequest {@link HttpServletRequest}
     * @return status 200
     */
    Response resetToDefault(HttpServletRequest httpServletRequest, HttpServletResponse response);

    /**
     * Saved current configurations to the database.
     *
     * @param httpServletRequest {@link HttpServletRequest}
     * @param configDTO          {@link ConfigDTO}
     * @return status 200
     */
    Response saveConfigurations(HttpServletRequest httpServletRequest, HttpServletResponse response, ConfigDTO configDTO);
}
