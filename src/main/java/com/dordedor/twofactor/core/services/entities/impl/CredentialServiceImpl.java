/*
 * Stores and queries per-user security-key credentials, each row holding a user key, a public key
 * in COSE form, a type, a key id, a user identity id, a name and a creation date. Every database
 * call goes through dbToolkit.useActiveObjects with a fallback result: null, false, 0 or an empty
 * list. Queries on USER_IDENTITY_ID and KEY_ID are built differently on Oracle, chosen per call by
 * reading the module's database type. Array results pass through getResult, so callers receive a
 * list instead of a null array.
 */
package com.dordedor.twofactor.core.services.entities.impl;

import com.dordedor.twofactor.core.model.entities.Credential;
import com.dordedor.twofactor.core.services.database.TwoFADatabaseToolkit;
import com.dordedor.twofactor.core.services.entities.CredentialService;
import com.atlassian.activeobjects.spi.DatabaseType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Named
@Component
public class CredentialServiceImpl implements CredentialService {

    @ComponentImport
    protected final UserManager salUserManager;

    protected final TwoFADatabaseToolkit dbToolkit;

    @Inject
    public CredentialServiceImpl(@Qualifier("userManager") final UserManager salUserManager, final TwoFADatabaseToolkit dbToolkit) {
        this.salUserManager = salUserManager;
        this.dbToolkit = dbToolkit;
    }

    @Override
    public Credential add(final String userKey, final String publicKeyCose, final String type, final String keyId, final String userIdentityId, final String name, final Date createdAt) {

        // No uniqueness check on keyId or name happens here; callers that need unique names can
        // use getCredentialCountByName first.
        return dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> {
            final Credential credential = ao.create(Credential.class);

            credential.setUserKey(userKey);
            credential.setPublicKeyCose(publicKeyCose);
            credential.setType(type);

            credential.setKeyId(keyId);
            credential.setCreatedAt(createdAt);
            credential.setUserIdentityId(userIdentityId);
            credential.setName(name);
            credential.save();

            return credential;
        }), dbToolkit::returnNull);
    }

    @Override
    public Credential getById(final int id) {
        return dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> ao.get(Credential.class, id)), dbToolkit::returnNull);
    }

    @Override
    public boolean deleteByIdAndUserKey(final Long id, final String userKey) {
        // A row is removed only when both the id and the owner's key match, and the result is true
        // only if at least one row was deleted.
        return dbToolkit.useActiveObjects(ao -> ao.deleteWithSQL(Credential.class, "ID = ? AND USER_KEY = ?", id, userKey) > 0, dbToolkit::returnFalse);
    }

    @Override
    public List<Credential> getByUserKey(final String userKey) {
        return dbToolkit.useActiveObjects(ao -> {
            final Query query = Query.select().where(TwoFADatabaseToolkit.CredentialQuery.FIND_BY_USER_KEY, userKey);
            final Credential[] userCredentials = ao.executeInTransaction(() -> ao.find(Credential.class, query));
            return getResult(userCredentials);
        }, Collections::emptyList);
    }

    @Override
    public Set<Credential> getSetByUserKey(final String userKey) {
        // Duplicates collapse under the entities' equality, and the set loses the query order.
        return new HashSet<>(getByUserKey(userKey));
    }

    @Override
    public List<Credential> getByUserIdentityId(final String identityId) {
        return dbToolkit.useActiveObjects(ao -> {
            Query query;

            if (isOracle()) {
                // On Oracle the column goes through to_char before it is compared with the string
                // argument; other databases compare the column directly.
                query = Query.select().where("to_char(USER_IDENTITY_ID) = ?", identityId);
            } else {
                query = Query.select().where("USER_IDENTITY_ID = ?", identityId);
            }

            final Credential[] userCredentials = ao.executeInTransaction(() -> ao.find(Credential.class, query));
            return getResult(userCredentials);
        }, Collections::emptyList);
    }

    @Override
    public List<Credential> getByUserIdentityIdAndKeyId(final String userIdentityId, final String keyId) {
        return dbToolkit.useActiveObjects(ao -> {
            Query query;

            if (isOracle()) {
                query = Query.select().where("to_char(USER_IDENTITY_ID) = ? AND to_char(KEY_ID) = ?", userIdentityId, keyId);
            } else {
                query = Query.select().where("USER_IDENTITY_ID = ? AND KEY_ID = ?", userIdentityId, keyId);
            }

            final Credential[] userCredentials = ao.executeInTransaction(() -> ao.find(Credential.class, query));
            return getResult(userCredentials);
        }, Collections::emptyList);
    }

    @Override
    public List<Credential> getByKeyId(final String keyId) {
        return dbToolkit.useActiveObjects(ao -> {
            Query query;

            if (isOracle()) {
                query = Query.select().where("to_char(KEY_ID) = ?", keyId);
            } else {
                query = Query.select().where("KEY_ID = ?", keyId);
            }

            final Credential[] userCredentials = ao.executeInTransaction(() -> ao.find(Credential.class, query));
            return getResult(userCredentials);
        }, Collections::emptyList);
    }

    @Override
    public void delete(final Credential credential) {
        dbToolkit.useActiveObjects(ao -> ao.delete(credential));
    }

    private List<Credential> getResult(final Credential[] credentials) {
        if (Objects.isNull(credentials)) {
            // A null array yields a new mutable list, while a real array yields Arrays.asList, a
            // fixed-size view, so callers must not add to or remove from results.
            return new ArrayList<>();
        } else {
            return Arrays.asList(credentials);
        }
    }

    @Override
    public long getCredentialCountByName(final String name, final String userKey) {

        // Counts credentials with this exact name for one user; 0 is also returned when the
        // toolkit falls back.
        return dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> ao.count(Credential.class, Query.select().where("NAME = ? AND USER_KEY = ?", name, userKey))), () -> 0);
    }

    @Override
    public void deleteList(final List<Credential> credentials) {

        // Each credential is deleted in its own call with no shared transaction, so a failure
        // partway through leaves the earlier deletions in place.
        for (final Credential credential : credentials) {
            delete(credential);
        }
    }

    @Override
    public boolean hasRemoteUserU2FDevice() {
        final UserProfile remoteUser = salUserManager.getRemoteUser();

        // With no logged-in user there is nothing to count, so the answer is false without a
        // database call.
        if (Objects.isNull(remoteUser)) {
            return false;
        }

        return dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> ao.count(Credential.class, Query.select().where(TwoFADatabaseToolkit.CredentialQuery.FIND_BY_USER_KEY, remoteUser.getUserKey().getStringValue()))) > 0, dbToolkit::returnFalse);
    }

    @Override
    public void deleteByUserKey(final String userKey) {
        // The same where clause used by getByUserKey serves as the delete condition, so exactly
        // the rows that lookup would return are removed.
        dbToolkit.useActiveObjects(ao -> ao.deleteWithSQL(Credential.class, TwoFADatabaseToolkit.CredentialQuery.FIND_BY_USER_KEY, userKey));
    }

    private boolean isOracle() {

        // The metadata is read on every call instead of being stored, so each Oracle-dependent
        // query makes this check again.
        return dbToolkit.openAOModuleMetaData().getDatabaseType().equals(DatabaseType.ORACLE);
    }

}
