/*
 * Declares the audit log of user actions: recording an action with its IP, filtering and paging
 * entries, counting them by query, and pruning old or all entries.
 */
package com.dordedor.twofactor.core.services.entities;

import com.dordedor.twofactor.core.dtolayer.dtos.IpRepresentation;
import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionDTO;
import com.dordedor.twofactor.core.model.FiltersAggregate;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.model.entities.LogAction;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.Date;
import java.util.List;

import net.java.ao.Query;

@Transactional
public interface LoggerActionService {
    /**
     * Returns entities for a page, while getPages returns the same kind of page as LogActionDTO
     * values.
     */
    List<LogAction> getPage(int page, FiltersAggregate filtersAggregate);
    long getCount(Query query);
    List<LogAction> getByQuery(Query query);
    void add(String username, LogActionType actionType, String userIP);
    /**
     * Same as the IP text overload, but takes IP representations instead.
     */
    void add(String username, LogActionType actionType, List<IpRepresentation> ips);
    /**
     * Deletes entries dated before the given date.
     */
    void deleteEarlierThan(Date date);
    void deleteAll();
    List<LogActionDTO> getPages(int page, FiltersAggregate filtersAggregate);
}
