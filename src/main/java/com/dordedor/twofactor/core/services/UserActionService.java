/*
 * Transactional searches for people and groups, plain or paged, plus logout for the given request
 * and response.
 */
package com.dordedor.twofactor.core.services;

import com.dordedor.twofactor.core.dtolayer.dtos.GroupDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.PersonDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAPage;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAPageRequest;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Transactional
public interface UserActionService {
    List<PersonDTO> findUsers(String query);
    /**
     * The paged variants return a TwoFAPage shaped by a TwoFAPageRequest, and the by-email search
     * sits beside the plain one.
     */
    TwoFAPage<PersonDTO> findUsers(String query, TwoFAPageRequest pageRequest);
    TwoFAPage<PersonDTO> findUsersByEmail(String query, TwoFAPageRequest pageRequest);
    TwoFAPage<PersonDTO> requestedActiveUser(TwoFAPageRequest pageRequest);

    List<GroupDTO> findGroups(String query);

    void logout(HttpServletRequest req, HttpServletResponse res);

    /**
     * Returns user keys, not profiles, for a group name; findSelectedUsers takes any number of
     * names.
     */
    List<String> findUsersKeyByGroup(String name);

    List<PersonDTO> findSelectedUsers(String... username);
}
