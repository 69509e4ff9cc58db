package com.dordedor.twofactor.core.services.entities;

import com.dordedor.twofactor.core.model.entities.Credential;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Each method runs in an ActiveObjects transaction.
 */
@Transactional
public interface CredentialService {
    Credential add(String userKey, String keyId, String publicKeyId, String userResponse,
                   String attestationResponse, String attestationSignature, Date creationDate);
    Credential getById(int id);

    /**
     * Takes a Long id while getById takes an int, and returns a boolean.
     */
    boolean deleteByIdAndUserKey(Long id, String userKey);
    /**
     * List and Set forms of the same user-key lookup.
     */
    List<Credential> getByUserKey(String s);
    Set<Credential> getSetByUserKey(String s);
    List<Credential> getByUserIdentityId(String userIdentityId);
    List<Credential> getByUserIdentityIdAndKeyId(String userIdentityId, String keyId);
    List<Credential> getByKeyId(String s);
    void delete(Credential credential);

    long getCredentialCountByName(String username, String userKey);

    void deleteList(List<Credential> credentials);
    boolean hasRemoteUserU2FDevice();
    void deleteByUserKey(String userKey);
}
