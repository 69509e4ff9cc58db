/*
 * Transactional user lookups and credential management. Profiles can be fetched with or without a
 * name, alongside the user key, a device check, and listing, counting and deleting credentials.
 */
package com.dordedor.twofactor.core.services;

import com.dordedor.twofactor.core.dtolayer.dtos.CredentialDTO;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.sal.api.user.UserProfile;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

@Transactional
public interface UserService {

    UserProfile getUserProfile(String username);

    boolean isUserHasDevice(String username);

    String getUserKey(String username);

    List<CredentialDTO> geUserCredentialsDTO();

    /**
     * Declares NullPointerException and reports the outcome as a boolean.
     */
    boolean deleteCredential(HttpServletRequest req, String id, boolean isReadOnlyMode) throws NullPointerException;

    Long getCredentialCountByName(String name);

    UserProfile getUserProfile();
}
