/*
 * Reads, writes and purges audit log entries stored through the logger action service. getQuery
 * builds one Active Objects where clause from a filter. Both the paged and the full listing reuse
 * it, always leaving out Undefined and Enter actions and ordering newest first. A new entry
 * records the username plus every client IP found in the candidate headers and the socket's remote
 * address, joined into one string. Deletion removes everything, or the entries older than a cutoff
 * computed from the chosen LoggerDate.
 */
package com.dordedor.twofactor.core.services.impl;

import com.dordedor.twofactor.core.dtolayer.converter.DoForwardConverter;
import com.dordedor.twofactor.core.dtolayer.dtos.PaginationWrapper;
import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionFilterDTO;
import com.dordedor.twofactor.core.model.IpHeaderModels;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.model.LoggerDate;
import com.dordedor.twofactor.core.model.entities.LogAction;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.LoggerService;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.utils.IpUtils;
import com.dordedor.twofactor.core.utils.StringUsefulUtils;
import com.atlassian.sal.api.user.UserProfile;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

@Named
@Slf4j
@Component
public class LoggerServiceImpl implements LoggerService {
    /**
     * Page size, used both for a page's offset and for the page count.
     */
    private static final int ENTRIES_IN_PAGE = 12;

    private LoggerActionService loggerActionService;
    private DoForwardConverter<LogAction, LogActionDTO> converter;
    private ConfigurationService configurationService;

    @Inject
    public LoggerServiceImpl(LoggerActionService loggerActionService,
                             DoForwardConverter<LogAction, LogActionDTO> converter,
                             ConfigurationService configurationService) {
        this.loggerActionService = loggerActionService;
        this.converter = converter;
        this.configurationService = configurationService;
    }

    /**
     * Pages are numbered from 1: page 1 uses offset 0 and page 3 uses offset 24.
     */
    @Override
    public PaginationWrapper<LogActionDTO> getPage(LogActionFilterDTO filterDTO) {
        Query query = getQuery(filterDTO)
                .order("DATE DESC")
                .offset((filterDTO.getPage() - 1) * ENTRIES_IN_PAGE)
                .limit(ENTRIES_IN_PAGE);

        // Ceiling division of the filtered row count by 12, with no floating point. 25 rows give 1
        // + 24/12 = 3 pages and 24 rows give 1 + 23/12 = 2. 0 rows give 1 + (-1)/12 = 1, because
        // Java integer division truncates toward zero. A fresh query is built because the paged
        // one already carries an offset and a limit.
        long count = 1L + (this.loggerActionService.getCount(this.getQuery(filterDTO)) - 1L) / ENTRIES_IN_PAGE;


        return PaginationWrapper.<LogActionDTO>builder()
                .entities(converter.doForwardList(this.loggerActionService.getByQuery(query)))
                .pageCount(count)
                .build();
    }

    /**
     * Writes nothing when no user profile is given; otherwise logs under the profile's username.
     */
    @Override
    public void addLog(LogActionType actionType,
                       HttpServletRequest request,
                       UserProfile userProfile) {
        if (Objects.nonNull(userProfile)) {
            this.addLog(actionType, request, userProfile.getUsername());
        }
    }

    /**
     * A null username writes nothing; otherwise the IPs from getClientIpAddress are stored as one
     * string made by getComaSplitStringFromList.
     */
    @Override
    public void addLog(LogActionType actionType,
                       HttpServletRequest request,
                       String username) {
        if (Objects.nonNull(username)) {
            List<String> clientIpAddresses = getClientIpAddress(request);
            loggerActionService.add(username, actionType, StringUsefulUtils.getComaSplitStringFromList(clientIpAddresses));
        }
    }


    /**
     * Each condition is paired with its argument, so the joined clause and the argument array stay
     * in the same order. The two fixed exclusions mean the list is never empty.
     */
    private Query getQuery(LogActionFilterDTO filter) {
        List<Pair<String, Object>> queries = new ArrayList<>();
        String username = filter.getUsername();
        Date startDate = filter.getStartDate();
        Date finishDate = filter.getFinishDate();
        String action = filter.getAction();
        String userIp = filter.getUserIp();
        queries.add(Pair.of("ACTIONTYPE != ?", "Undefined"));
        queries.add(Pair.of("ACTIONTYPE != ?", "Enter"));
        if (StringUtils.isNoneBlank(username)) {
            // The username is passed unchanged, so LIKE matches it exactly unless it contains SQL
            // wildcard characters.
            queries.add(Pair.of("USERNAME LIKE ?", username));
        }
        boolean isStartNotNull = Objects.nonNull(startDate);
        boolean isFinishNotNull = Objects.nonNull(finishDate);
        if (isStartNotNull) {
            queries.add(Pair.of("DATE >= ?", startDate));
        }
        if (isFinishNotNull) {
            queries.add(Pair.of("DATE <= ?", finishDate));
        }

        // A null action or "All" adds no filter. Any other value is upper-cased, and rows of type
        // Add are kept alongside it.
        if (Objects.nonNull(action) && !action.equals("All")) {
            queries.add(Pair.of("(ACTIONTYPE = 'Add' OR ACTIONTYPE = ?)", action.toUpperCase()));
        }
        if (StringUtils.isNoneBlank(userIp)) {
            queries.add(Pair.of("USERIP = ?", userIp));
        }

        Query query = Query.select();

        if (!queries.isEmpty()) {
            String queryKeysText = queries.stream()
                    .map(Pair::getLeft)
                    .collect(Collectors.joining(" AND "));
            Object[] queryArgs = queries.stream()
                    .map(Pair::getRight)
                    .toArray();
            query = query.where(queryKeysText, queryArgs);
        }
        return query;
    }

    /**
     * Each candidate header, in IpHeaderModels order, adds its valid entries. The remote address
     * is appended last, so the list always has at least one element and may repeat an address.
     */
    @Override
    public List<String> getClientIpAddress(HttpServletRequest request) {
        List<String> ipAddresses = new ArrayList<>();

        for (String header : IpHeaderModels.IP_HEADER_ALL_CANDIDATES) {
            String ip = request.getHeader(header);
            ipAddresses.addAll(getValidIpAddresses(ip, header));
        }

        ipAddresses.add(request.getRemoteAddr());

        return ipAddresses;
    }

    /**
     * ALL clears every entry; any other value deletes the entries dated before now minus its span.
     */
    @Override
    public void deleteLogs(LoggerDate loggerDate) {
        if (loggerDate.equals(LoggerDate.ALL)) {
            this.loggerActionService.deleteAll();
        } else {
            // The LocalDateTime cutoff becomes a Date by way of Timestamp, which reads it in the
            // JVM default time zone.
            this.loggerActionService.deleteEarlierThan(new Date(Timestamp.valueOf(generateLocalDateTimeForDelete(loggerDate)).getTime()));
        }
    }

    @Override
    public List<LogActionDTO> getAllLogs(LogActionFilterDTO filterDTO) {
        Query query = getQuery(filterDTO).order("DATE DESC");
        return converter.doForwardList(this.loggerActionService.getByQuery(query));
    }

    /**
     * Months use calendar arithmetic: a month value of 1 on 31 March gives the last day of
     * February, at the same time of day.
     */
    private LocalDateTime generateLocalDateTimeForDelete(LoggerDate loggerDate) {
        if (!loggerDate.isMonth()) {
            return LocalDateTime.now().minusDays(loggerDate.getValue());
        }
        return LocalDateTime.now().minusMonths(loggerDate.getValue());
    }

    /**
     * A header that is absent (null) adds nothing.
     */
    private List<String> getValidIpAddresses(String headerIp, String header) {
        List<String> validIpAddresses = new ArrayList<>();
        if (Objects.isNull(headerIp)) {
            return validIpAddresses;
        }

        // Splits only on a comma followed by exactly one space, so entries joined any other way
        // stay together as one entry.
        String[] split = headerIp.split(", ");

        for (String ipEntry : split) {
            // Empty entries and the literal "unknown" are skipped. Each remaining entry goes
            // through IpUtils.substringPort and is kept only if InetAddress.getByName accepts it.
            // A rejected entry is logged and dropped without affecting the others.
            if (Objects.nonNull(ipEntry) && ipEntry.length() != 0 && !"unknown".equalsIgnoreCase(ipEntry)) {
                try {
                    ipEntry = IpUtils.substringPort(ipEntry);
                    InetAddress.getByName(ipEntry);
                    validIpAddresses.add(ipEntry);
                } catch (UnknownHostException e) {
                    log.error("Wrong IP", e);
                }
            }
        }

        return validIpAddresses;
    }

}
