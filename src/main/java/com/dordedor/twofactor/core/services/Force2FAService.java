/*
 * Per-user checks of whether two-factor is forced and whether setup is still needed; one overload
 * takes a cache wrapper.
 */
package com.dordedor.twofactor.core.services;

import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.atlassian.sal.api.user.UserProfile;

public interface Force2FAService {

    boolean isUserNeedToSetup2FA(UserProfile userProfile);

    boolean isUserInForce(UserProfile userProfile);

    boolean isUserInForce(UserProfile user, Auth2FACacheWrapper wrapper);
}
