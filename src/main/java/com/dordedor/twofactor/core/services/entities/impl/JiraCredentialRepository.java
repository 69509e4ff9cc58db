/*
 * Implements the WebAuthn library's credential repository on top of stored Credential rows,
 * translating between usernames, user keys and the library's byte-array ids. Stored key ids, user
 * identity ids and COSE public keys are base64url text and are decoded on the way out; lookups by
 * id encode the incoming bytes back to base64url before querying. A username first resolves to a
 * user key through UserService, and the user handle returned for it is derived from that key. Rows
 * that fail to decode are logged and left out rather than raising.
 */
package com.dordedor.twofactor.core.services.entities.impl;

import com.dordedor.twofactor.core.model.entities.Credential;
import com.dordedor.twofactor.core.services.UserService;
import com.dordedor.twofactor.core.services.entities.CredentialService;
import com.yubico.webauthn.CredentialRepository;
import com.yubico.webauthn.RegisteredCredential;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;
import com.yubico.webauthn.data.exception.Base64UrlException;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Named
public class JiraCredentialRepository implements CredentialRepository {

    private final CredentialService credentialService;
    private final UserService userService;
    private static final Logger logger = LoggerFactory.getLogger(JiraCredentialRepository.class);

    @Inject
    public JiraCredentialRepository(CredentialService credentialService, UserService userService) {
        this.credentialService = credentialService;
        this.userService = userService;
    }

    @Override
    public Set<PublicKeyCredentialDescriptor> getCredentialIdsForUsername(String username) {
        // Stays empty when the username has no user key, so no credentials are offered for an
        // unknown user.
        Set<PublicKeyCredentialDescriptor> descriptors = new HashSet<>();
        String userKey = userService.getUserKey(username);
        if (Objects.nonNull(userKey)) {
            for (Credential credential : credentialService.getSetByUserKey(userKey)) {
                ByteArray byteArray;
                try {
                    // Key ids are stored as base64url text; an entry that fails to decode is
                    // logged and skipped without affecting the rest of the set.
                    byteArray = ByteArray.fromBase64Url(credential.getKeyId());
                } catch (Base64UrlException e) {
                    logger.error("Can't convert KeyId to ByteArray", e);
                    continue;
                }
                descriptors.add(PublicKeyCredentialDescriptor.builder()
                        .id(byteArray).build());
            }
        }
        return descriptors;
    }

    @Override
    public Optional<ByteArray> getUserHandleForUsername(String username) {

        ByteArray byteArray = null;
        String userKey = userService.getUserKey(username);
        // A handle is produced only for a known user that already has at least one credential;
        // otherwise the Optional is empty.
        if (Objects.nonNull(userKey) && !credentialService.getByUserKey(userKey).isEmpty()) {
            // The handle is the bytes of the 32-character lowercase hex MD5 of the user key, so
            // the same key always yields the same handle.
            byteArray = new ByteArray(DigestUtils.md5Hex(userKey).getBytes());
        }

        return Optional.ofNullable(byteArray);
    }

    @Override
    public Optional<String> getUsernameForUserHandle(ByteArray byteArray) {
        // The incoming handle is matched in its base64url form against the stored user identity
        // id.
        List<Credential> byUserIdentityId = credentialService.getByUserIdentityId(byteArray.getBase64Url());
        if (!byUserIdentityId.isEmpty()) {
            // Only the first match is used, and the value returned is that credential's user key.
            String userKey = byUserIdentityId.get(0).getUserKey();
            return Optional.of(userKey);
        }

        return Optional.empty();
    }

    @Override
    public Optional<RegisteredCredential> lookup(ByteArray credentialId, ByteArray userHandle) {
        // Both ids are compared in base64url form; when several rows match, only the first is
        // converted.
        List<Credential> byUserIdentityIdAndKeyId = credentialService.getByUserIdentityIdAndKeyId(userHandle.getBase64Url(), credentialId.getBase64Url());
        if (!byUserIdentityIdAndKeyId.isEmpty()) {
            Credential credential = byUserIdentityIdAndKeyId.get(0);
            RegisteredCredential converted = convert(credential);
            // convert yields null on a decoding failure, which becomes an empty Optional here.
            return Optional.ofNullable(converted);
        }
        return Optional.empty();
    }

    @Override
    public Set<RegisteredCredential> lookupAll(ByteArray credentialId) {
        List<Credential> byKeyId = credentialService.getByKeyId(credentialId.getBase64Url());
        Set<RegisteredCredential> registeredCredentials = new HashSet<>();
        if (!byKeyId.isEmpty()) {
            for (Credential credential : credentialService.getByKeyId(credentialId.getBase64Url())) {
                RegisteredCredential converted = convert(credential);
                // Rows whose stored fields fail to decode are left out rather than failing the
                // whole lookup.
                if (Objects.nonNull(converted)) {
                    registeredCredentials.add(converted);
                }
            }
        }
        return registeredCredentials;
    }

    /**
     * Decodes the three base64url fields of a stored credential into the library type; if any one
     * fails, the error is logged and null is returned.
     */
    private RegisteredCredential convert(Credential credential) {
        try {
            ByteArray keyId = ByteArray.fromBase64Url(credential.getKeyId());
            ByteArray userIdentityId = ByteArray.fromBase64Url(credential.getUserIdentityId());
            ByteArray publicKeyCose = ByteArray.fromBase64Url(credential.getPublicKeyCose());

            return RegisteredCredential.builder()
                    .credentialId(keyId)
                    .userHandle(userIdentityId)
                    .publicKeyCose(publicKeyCose).build();
        } catch (Base64UrlException e) {
            logger.error("Can't convert keyId/userIdentityId/publicKeyCose to ByteArray", e);
        }

        return null;
    }
}
