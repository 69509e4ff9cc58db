/*
 * Stores and queries authentication log entries through ActiveObjects, with each call wrapped in a
 * transaction by the database toolkit. getQuery turns the filter criteria into one AND-joined
 * WHERE clause, and getPage combines it with newest-first ordering and fixed-size paging; getPages
 * converts those rows to DTOs. Entries are written only while the logger is enabled in
 * configuration, and a list of IP representations is collapsed into a comma-joined string before
 * storage. Reads fall back to an empty list or zero when the database work fails.
 */
package com.dordedor.twofactor.core.services.entities.impl;

import com.dordedor.twofactor.core.dtolayer.converter.DoForwardConverter;
import com.dordedor.twofactor.core.dtolayer.dtos.IpRepresentation;
import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionDTO;
import com.dordedor.twofactor.core.model.FiltersAggregate;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.model.entities.LogAction;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.database.TwoFADatabaseToolkit;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.utils.StringUsefulUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Qualifier;

@Named
public class LoggerActionServiceImpl implements LoggerActionService {
    private final TwoFADatabaseToolkit dbToolkit;
    private final ConfigurationService configurationService;
    private final DoForwardConverter<LogAction, LogActionDTO> dtoConverter;

    /**
     * Page size shared by the offset and the limit in getPage.
     */
    private static final int ENTRIES_IN_PAGE = 12;

    @ComponentImport
    private final UserManager userManager;

    @Inject
    public LoggerActionServiceImpl(TwoFADatabaseToolkit dbToolkit, ConfigurationService configurationService,
                                   DoForwardConverter<LogAction, LogActionDTO> dtoConverter,
                                   @Qualifier("userManager") UserManager userManager) {
        this.dbToolkit = dbToolkit;
        this.configurationService = configurationService;
        this.dtoConverter = dtoConverter;
        this.userManager = userManager;
    }

    @Override
    public List<LogAction> getPage(int page, FiltersAggregate filters) {

        // Pages start at 1: page 3 gives offset (3 - 1) * 12 = 24 and limit 12, newest first. Page
        // 0 would produce a negative offset.
        Query finalQuery = getQuery(filters).order("DATE DESC").offset((page - 1) * ENTRIES_IN_PAGE)
                .limit(ENTRIES_IN_PAGE);

        // On database failure the fallback yields null, which becomes an empty list below.
        LogAction[] logActions = dbToolkit.useActiveObjects(

                ao -> ao.executeInTransaction(() -> ao.find(LogAction.class,
                        finalQuery)),
                dbToolkit::returnNull);

        if (Objects.isNull(logActions)) {
            return new ArrayList<>();
        }

        return Lists.newArrayList(logActions);
    }

    private Query getQuery(FiltersAggregate filters) {
        // Each pair holds a condition fragment with one placeholder and its argument, so fragments
        // and arguments stay in the same order when joined.
        List<Pair<String, Object>> queries = new ArrayList<>();

        String username = filters.getUsername();
        Date startDate = filters.getStartDate();
        Date finishDate = filters.getFinishDate();
        String action = filters.getAction();
        String userIp = filters.getUserIp();

        // Undefined and Enter entries are always excluded, so the list is never empty and a WHERE
        // clause is always applied.
        queries.add(Pair.of("ACTIONTYPE != ?", "Undefined"));
        queries.add(Pair.of("ACTIONTYPE != ?", "Enter"));

        if (StringUtils.isNoneBlank(username)) {
            // The username goes into LIKE as given, so it matches exactly unless the caller
            // includes wildcards.
            queries.add(Pair.of("USERNAME LIKE ?", username));
        }

        boolean isStartNotNull = Objects.nonNull(startDate);
        boolean isFinishNotNull = Objects.nonNull(finishDate);

        if (isStartNotNull) {
            // Both bounds are inclusive and each is applied on its own, which allows open-ended
            // ranges.
            queries.add(Pair.of("DATE >= ?", startDate));
        }

        if (isFinishNotNull) {
            queries.add(Pair.of("DATE <= ?", finishDate));
        }

        // A null action or "All" adds no filter. Otherwise the action is uppercased, so "reset"
        // compares as RESET, and rows of type Add are kept alongside it.
        if (Objects.nonNull(action) && !action.equals("All")) {
            queries.add(Pair.of("(ACTIONTYPE = 'Add' OR ACTIONTYPE = ?)", action.toUpperCase()));
        }

        if (StringUtils.isNoneBlank(userIp)) {
            queries.add(Pair.of("USERIP = ?", userIp));
        }

        Query query = Query.select();

        if (!queries.isEmpty()) {
            // Example: a username plus an IP gives "ACTIONTYPE != ? AND ACTIONTYPE != ? AND
            // USERNAME LIKE ? AND USERIP = ?" with the arguments Undefined, Enter, the username
            // and the IP, in that order.
            String queryKeysText = queries.stream().map(Pair::getLeft).collect(Collectors.joining(" AND "));
            Object[] queryArgs = queries.stream().map(Pair::getRight).toArray();
            query = query.where(queryKeysText, queryArgs);
        }

        return query;
    }

    @Override
    public long getCount(Query queryFilter) {
        // Counts rows matching the caller's query; a database failure is reported as 0.
        return dbToolkit.useActiveObjects(
                ao -> ao.executeInTransaction(() -> ao.count(LogAction.class,
                        queryFilter)),
                () -> 0);
    }

    @Override
    public List<LogAction> getByQuery(Query queryFilter) {
        LogAction[] logActions = dbToolkit.useActiveObjects(
                ao -> ao.executeInTransaction(() -> ao.find(LogAction.class,
                        queryFilter)),
                dbToolkit::returnNull);

        if (Objects.isNull(logActions)) {
            return new ArrayList<>();
        }

        // Unlike getPage, this returns a fixed-size view of the array, so callers cannot add or
        // remove entries.
        return Arrays.asList(logActions);
    }

    @Override
    public void add(String username, LogActionType actionType, String userIP) {
        // Nothing is written while the authentication logger is disabled in configuration.
        if (configurationService.getAuthLoggerEnable()) {
            dbToolkit.useActiveObjects(
                    ao -> ao.executeInTransaction(
                            () -> {
                                LogAction logAction = ao.create(LogAction.class);
                                logAction.setUsername(username);
                                logAction.setDate(new Date(System.currentTimeMillis()));
                                logAction.setActionType(actionType.name());
                                logAction.setUserIP(userIP);
                                // The acting administrator's name is recorded only for admin
                                // resets, and only when a request user is present.
                                if (actionType.equals(LogActionType.RESET_BY_ADMIN) && Objects.nonNull(userManager.getRemoteUser())) {
                                    logAction.setAdminUsername(userManager.getRemoteUser().getUsername());
                                }
                                logAction.save();
                                return logAction;
                            }));
        }
    }

    @Override
    public void add(String username, LogActionType actionType, List<IpRepresentation> userIP) {
        // Several addresses are stored as one comma-joined string through the single-address
        // overload.
        List<String> collectedIp = userIP.stream().map(IpRepresentation::getIp).collect(Collectors.toList());
        add(username, actionType, StringUsefulUtils.getComaSplitStringFromList(collectedIp));
    }

    @Override
    public void deleteEarlierThan(Date purgeDate) {
        dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(
                () -> ao.deleteWithSQL(LogAction.class, "DATE < ?", purgeDate)));
    }

    @Override
    public void deleteAll() {
        dbToolkit.useActiveObjects(
                ao -> ao.executeInTransaction(
                        () -> ao.deleteWithSQL(LogAction.class, "ID > ?", 0)));
    }

    @Override
    public List<LogActionDTO> getPages(int pageNumber, FiltersAggregate filters) {
        // Entries the converter maps to null are dropped, so the list can be shorter than the
        // page.
        return getPage(pageNumber, filters).stream().map(dtoConverter::doForward).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
