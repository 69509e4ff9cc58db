/*
 * Declares the reserve codes tied to a two-factor record: generating them with a Totp, storing and
 * listing them per record or user, using one up, offering them for download, and deleting them
 * singly, in bulk, per record or all at once.
 */
package com.dordedor.twofactor.core.services.entities;

import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.model.entities.SecretKey;
import com.dordedor.twofactor.core.model.exceptions.NoReserveCodesException;
import com.dordedor.twofactor.core.security.Totp;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.sal.api.user.UserProfile;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Transactional
public interface SecretKeyService {
    /**
     * Links the key to its two-factor record through the record's integer id.
     */
    SecretKey add(int auth2FAId, String key);
    List<SecretKey> generateUserSecretKeys(Auth2FA auth2FA, Totp totp);
    boolean isUserMustSeeCodes(UserProfile userProfile);
    /**
     * Throws NoReserveCodesException when there are no codes to send, and IOException from writing
     * the response.
     */
    void downloadCodes(Auth2FA auth2FA, HttpServletResponse response) throws NoReserveCodesException, IOException;
    List<SecretKey> getByAuth(Auth2FA auth2FA);
    List<SecretKey> getByUser(UserProfile userProfile);
    void delete(SecretKey secretKey);
    void deleteList(List<SecretKey> secretKeys);

    /**
     * isReadOnlyMode is passed straight through and changes how the pass is checked.
     */
    boolean reserveSecretPass(Auth2FA auth2FA, String authPass, boolean isReadOnlyMode);

    /**
     * Takes the record id as a long, unlike add, which takes an int.
     */
    SecretKey getByKey(long auth2FAId, String secretKey);
    void deleteAll();
    void deleteBy(Auth2FA auth2FA);
    boolean isAllowedToDownload(HttpServletRequest request, Auth2FA auth2FA);
}
