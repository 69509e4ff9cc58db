/*
 * Manages stored IP filter entries, each holding an address or pattern string, a name and a local
 * flag, and extracts candidate client addresses from an HTTP request. Filter rows are created,
 * listed and deleted through dbToolkit.useActiveObjects, and overrideWhiteFilters replaces the
 * whole set by clearing the table and re-adding from parallel arrays. Address extraction reads
 * every candidate header in IpHeaderModels, splits comma lists, discards empty, unknown or
 * unresolvable entries, and appends the socket's remote address last, each result tagged with the
 * header it came from.
 */
package com.dordedor.twofactor.core.services.entities.impl;

import com.dordedor.twofactor.core.dtolayer.dtos.IpFilterDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.IpRepresentation;
import com.dordedor.twofactor.core.model.IpHeaderModels;
import com.dordedor.twofactor.core.model.entities.IpFilter;
import com.dordedor.twofactor.core.services.database.TwoFADatabaseToolkit;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.utils.IpUtils;
import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import net.java.ao.Query;

@Named
@Slf4j
public class IpFilterServiceImpl implements IpFilterService {

    protected final TwoFADatabaseToolkit dbToolkit;

    /**
     * Label stored as the header for the socket remote address, so it can be told apart from
     * header-derived addresses.
     */
    private static final String IP_REMOTE_HEADER = "REQ_REMOTE_ADDR";

    @Inject
    public IpFilterServiceImpl(final TwoFADatabaseToolkit dbToolkit) {
        this.dbToolkit = dbToolkit;
    }

    @Override
    public List<IpFilter> getAll() {
        final IpFilter[] ipFilters = dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> ao.find(IpFilter.class, Query.select())), dbToolkit::returnNull);

        if (ipFilters == null) {
            return new ArrayList<>();
        }

        return Lists.newArrayList(ipFilters);
    }

    @Override
    public void deleteById(final int id) {
        dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> ao.deleteWithSQL(IpFilter.class, "ID = ?", id)));
    }

    @Override
    public void deleteAll() {
        // Ids are never negative, so ID > -1 matches every row.
        dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> ao.deleteWithSQL(IpFilter.class, "ID > ?", -1)));
    }

    @Override
    public IpFilter getById(final int id) {
        return dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> ao.get(IpFilter.class, id)), dbToolkit::returnNull);
    }

    @Override
    public IpFilter add(final IpFilterDTO ipFilterDTO) {
        return add(ipFilterDTO.getIpConfig(), ipFilterDTO.getIpName(), ipFilterDTO.isLocal());
    }

    public IpFilter add(final String ipConfig, final String name, final boolean isLocal) {
        return dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> {
            final IpFilter ipFilter = ao.create(IpFilter.class);
            ipFilter.setIpAddress(ipConfig);
            ipFilter.setIpName(name);
            ipFilter.setLocalIp(isLocal);
            ipFilter.save();

            return ipFilter;
        }), dbToolkit::returnNull);
    }

    @Override
    public void overrideWhiteFilters(final String[] filterNames, final String[] filterIps, final Boolean[] filterLocalSet) {

        // Clearing happens before the null check, so passing any null array removes all filters
        // and adds none.
        deleteAll();

        if (Objects.isNull(filterNames) || Objects.isNull(filterIps) || Objects.isNull(filterLocalSet)) {
            return;
        }

        // The three arrays are read by the same index and the loop runs over filterIps, so names
        // and local flags must be at least as long, and no local flag may be null because it is
        // unboxed to boolean.
        for (int i = 0; i < filterIps.length; i++) {
            add(filterIps[i], filterNames[i], filterLocalSet[i]);
        }
    }

    @Override
    public List<IpRepresentation> getClientIpAddress(final HttpServletRequest request) {
        final List<IpRepresentation> ipAddresses = new ArrayList<>();
        String ip;

        // Headers are read in the order IpHeaderModels lists them, and that order carries through
        // to the returned list.
        for (final String header : IpHeaderModels.IP_HEADER_ALL_CANDIDATES) {
            ip = request.getHeader(header);
            ipAddresses.addAll(getValidIpAddresses(ip, header));
        }

        // Always add the request's own remote address as well
        ipAddresses.add(new IpRepresentation(request.getRemoteAddr(), IP_REMOTE_HEADER));

        return ipAddresses;
    }

    private List<IpRepresentation> getValidIpAddresses(final String headerIp, final String header) {
        final List<IpRepresentation> validIpAddresses = new ArrayList<>();

        if (Objects.isNull(headerIp)) {
            return validIpAddresses;
        }

        final String[] split = Arrays.stream(headerIp.split(",")).map(String::trim).toArray(String[]::new);

        for (String ipEntry : split) {
            if (Objects.isNull(ipEntry) || ipEntry.isEmpty() || "unknown".equalsIgnoreCase(ipEntry)) {
                continue;
            }

            try {
                // The entry is passed through IpUtils.substringPort before validation and is
                // stored in that form.
                ipEntry = IpUtils.substringPort(ipEntry);
                // The resolved address is discarded: this call serves only as validation, and for
                // a name rather than a literal address it can trigger a DNS lookup.
                InetAddress.getByName(ipEntry);
                validIpAddresses.add(new IpRepresentation(ipEntry, header));
            } catch (final UnknownHostException e) {
                // An invalid entry is logged and skipped, so one bad value does not drop the other
                // addresses in the same header.
                log.error("Wrong IP", e);
                // go next
            }
        }

        return validIpAddresses;
    }

}
