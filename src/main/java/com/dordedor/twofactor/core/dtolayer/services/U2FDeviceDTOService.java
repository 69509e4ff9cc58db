/*
 * Contract for fetching a user's U2F devices, looked up by user key, as representations.
 */
package com.dordedor.twofactor.core.dtolayer.services;

import com.dordedor.twofactor.core.dtolayer.dtos.U2FDeviceRepresentation;
import com.atlassian.sal.api.user.UserKey;

import java.util.List;

public interface U2FDeviceDTOService {
   List<U2FDeviceRepresentation> getByUserKey(UserKey userKey);
}
