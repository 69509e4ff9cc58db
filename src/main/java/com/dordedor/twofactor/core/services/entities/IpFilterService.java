/*
 * Declares the management of IP filter entries and reading a client's IP addresses from a request.
 */
package com.dordedor.twofactor.core.services.entities;

import com.dordedor.twofactor.core.dtolayer.dtos.IpFilterDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.IpRepresentation;
import com.dordedor.twofactor.core.model.entities.IpFilter;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

@Transactional
public interface IpFilterService {
    List<IpFilter> getAll();
    void deleteById(int id);
    void deleteAll();
    List<IpRepresentation> getClientIpAddress(HttpServletRequest request);
    IpFilter getById(int id);
    IpFilter add(IpFilterDTO ipFilterDTO);
    /**
     * The three arrays are read as parallel columns of name, IP and local flag, one entry per
     * index, replacing the white filters.
     */
    void overrideWhiteFilters(String[] filterNames, String[] filterIps, Boolean[] filterLocalSet);
}
