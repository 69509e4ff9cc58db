/*
 * Tells whether a user is trusted, and turns an array of user strings into PersonDTO entries.
 */
package com.dordedor.twofactor.core.services;

import com.dordedor.twofactor.core.dtolayer.dtos.PersonDTO;
import com.atlassian.sal.api.user.UserProfile;

import java.util.List;

public interface PermissionService {
    boolean isTrusted(UserProfile user);

    List<PersonDTO> preparePersons(String[] users);
}
