/*
 * Declares the U2F device registrations kept per user, with name, creation date and registration
 * JSON, plus lookup, counting by name and deletion.
 */
package com.dordedor.twofactor.core.services.entities;

import com.dordedor.twofactor.core.model.entities.U2FDevice;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.sal.api.user.UserKey;

import java.util.Date;
import java.util.List;

@Transactional
public interface U2FDeviceService {
    U2FDevice add(String userKey, String name, Date createdAt, String registerJson);
    U2FDevice getById(int id);
    List<U2FDevice> getByUserKey(UserKey userKey);
    void delete(U2FDevice u2FDevice);

    boolean hasRemoteUserU2FDevice();
    /**
     * Counts devices by name alone, with no user key.
     */
    long getDeviceCountByName(String name);
    void deleteAll();

    void deleteByUserKey(String key);
}
