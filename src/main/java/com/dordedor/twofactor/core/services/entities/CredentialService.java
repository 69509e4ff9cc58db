/*
 * Declares storage and lookup of a user's registered credentials: adding one with its public key,
 * type, key id, identity and name, then finding them by id, user key, identity or key id, counting
 * by name, and deleting them singly, in bulk or per user.
 */
package com.dordedor.twofactor.core.services.entities;

import com.dordedor.twofactor.core.model.entities.Credential;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.Date;
import java.util.List;
import java.util.Set;

@Transactional
public interface CredentialService {
    Credential add(String userKey, String publicKeyCose, String type, String keyId,
                   String userIdentityId, String name, Date createdAt);
    Credential getById(int id);

    /**
     * Needs both the id and the user key; the boolean reports the outcome.
     */
    boolean deleteByIdAndUserKey(Long id, String userKey);
    List<Credential> getByUserKey(String userKey);
    Set<Credential> getSetByUserKey(String userKey);
    List<Credential> getByUserIdentityId(String userIdentityId);
    List<Credential> getByUserIdentityIdAndKeyId(String userIdentityId, String keyId);
    List<Credential> getByKeyId(String keyId);
    void delete(Credential credential);

    /**
     * Counts credentials with the given name within one user's set.
     */
    long getCredentialCountByName(String name, String userKey);

    void deleteList(List<Credential> credentials);
    boolean hasRemoteUserU2FDevice();
    void deleteByUserKey(String userKey);
}
