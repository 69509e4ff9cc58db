/*
 * Transactional audit log. addLog records an action type with the request and the acting user.
 * getPage and getAllLogs read entries through a filter, and deleteLogs removes entries by a
 * LoggerDate.
 */
package com.dordedor.twofactor.core.services;

import com.dordedor.twofactor.core.dtolayer.dtos.PaginationWrapper;
import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionFilterDTO;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.model.LoggerDate;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.sal.api.user.UserProfile;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

@Transactional
public interface LoggerService {
    PaginationWrapper<LogActionDTO> getPage(LogActionFilterDTO filterDTO);

    void addLog(LogActionType actionType, HttpServletRequest request, UserProfile performedUserUp);

    /**
     * Same as the previous addLog, with the acting user given by name rather than by profile.
     */
    void addLog(LogActionType actionType, HttpServletRequest request, String performedUsername);

    /**
     * Returns a list of addresses, not a single one.
     */
    List<String> getClientIpAddress(HttpServletRequest request);

    void deleteLogs(LoggerDate date);

    List<LogActionDTO> getAllLogs(LogActionFilterDTO filterDTO);
}
