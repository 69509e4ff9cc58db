/*
 * Declares REST operations over logged actions. getPage returns one page of entries matching a
 * LogActionFilterDTO, deleteLogs removes entries selected by a LoggerDateDTO, and exportLogs
 * exports filtered entries in the format named by exportType; exportLogs is the only one that
 * takes no servlet response.
 */
package com.dordedor.twofactor.core.services.rest;

import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionFilterDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.logger.LoggerDateDTO;
import com.dordedor.twofactor.core.services.rest.core.RestService;
import com.atlassian.activeobjects.tx.Transactional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

@Transactional
public interface LoggerRestService extends RestService {

    Response getPage(HttpServletRequest httpServletRequest, HttpServletResponse response, LogActionFilterDTO logActionFilterDTO);

    Response deleteLogs(HttpServletRequest httpServletRequest, HttpServletResponse response, LoggerDateDTO loggerDateDTO);

    Response exportLogs(HttpServletRequest httpServletRequest, LogActionFilterDTO logActionFilterDTO, String exportType);

}
