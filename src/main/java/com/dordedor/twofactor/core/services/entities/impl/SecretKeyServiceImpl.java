/*
 * Creates, lists, checks and deletes one-time recovery codes, stored as SecretKey rows that point
 * to their 2FA record by its ID. Generation writes ten codes, each in its own transaction.
 * downloadCodes streams them as a plain-text attachment, and reserveSecretPass consumes one during
 * login. Every database call goes through dbToolkit, and each read that passes
 * dbToolkit::returnNull guards against a null result by returning an empty list or null. Download
 * rights come from the record's active and confirmed flags, or from a session attribute whose name
 * is DOWNLOAD_CODES_PREFIX followed by the user key.
 */
package com.dordedor.twofactor.core.services.entities.impl;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.model.entities.SecretKey;
import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.dordedor.twofactor.core.model.exceptions.NoReserveCodesException;
import com.dordedor.twofactor.core.security.Totp;
import com.dordedor.twofactor.core.services.database.TwoFADatabaseToolkit;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.services.entities.SecretKeyService;
import com.atlassian.sal.api.user.UserProfile;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.java.ao.Query;

/**
 * Recovery codes of a 2FA record, each usable once.
 */
@Named
public class SecretKeyServiceImpl implements SecretKeyService {

    /**
     * Number of add calls made per generation; fewer rows result when an add returns null.
     */
    private static final int CODES_COUNT = 10;
    private static final int CODE_LENGTH = 8;
    /**
     * Prefixed to a user key to form the session attribute name that isAllowedToDownload looks
     * for.
     */
    public static final String DOWNLOAD_CODES_PREFIX = "download-codes-";

    private final TwoFADatabaseToolkit dbToolkit;
    private final Auth2FAService auth2FAService;
    private final Plugin2FACoreContext pluginContext;

    @Inject
    public SecretKeyServiceImpl(TwoFADatabaseToolkit dbToolkit, Auth2FAService auth2FAService,
                                Plugin2FACoreContext pluginContext) {
        this.dbToolkit = dbToolkit;
        this.auth2FAService = auth2FAService;
        this.pluginContext = pluginContext;
    }

    @Override
    public SecretKey add(int auth2FAId, String key) {
        // Creates and saves the row inside one transaction and returns the entity, or null when
        // dbToolkit yields null.
        return dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(() -> {
            SecretKey secretKey = ao.create(SecretKey.class);
            secretKey.setAuthId(auth2FAId);
            secretKey.setKey(key);
            secretKey.save();
            return secretKey;
        }), dbToolkit::returnNull);
    }

    @Override
    public List<SecretKey> generateUserSecretKeys(Auth2FA auth2FA, Totp totp) {
        List<SecretKey> secretKeys = new ArrayList<>();
        // A null record yields an empty list and writes nothing.
        if (Objects.isNull(auth2FA)) {
            return secretKeys;
        }
        // Each code is stored by its own add call, so earlier codes stay saved even if a later add
        // returns null; null results are skipped, and the record's existing codes are not removed
        // here.
        for (int i = 0; i < CODES_COUNT; i++) {
            SecretKey secretKey = add(auth2FA.getID(), totp.generateBase32Secret(CODE_LENGTH));
            if (Objects.nonNull(secretKey)) {
                secretKeys.add(secretKey);
            }
        }
        return secretKeys;
    }

    /**
     * True while enrolment is unfinished: 2FA switched on but not yet confirmed.
     */
    @Override
    public boolean isUserMustSeeCodes(UserProfile userProfile) {
        Auth2FACacheWrapper auth2FA = auth2FAService.getWrappedEntityByUserKey(userProfile.getUserKey());
        return auth2FA.isActive() && !auth2FA.isConfirmed();
    }

    @Override
    public void downloadCodes(Auth2FA auth2FA, HttpServletResponse response) throws NoReserveCodesException, IOException {
        // Uses the same lookup as getByAuth, so a null record also ends in
        // NoReserveCodesException, and it is thrown before any header is set.
        List<SecretKey> secretKeys = getByAuth(auth2FA);
        if (secretKeys.isEmpty()) {
            throw new NoReserveCodesException();
        }
        // The content type with its charset is set before getWriter, so the writer encodes the
        // codes as UTF-8.
        response.setContentType("text/plain;charset=UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + pluginContext.getBackupFileName() + "\"");
        PrintWriter writer = response.getWriter();
        // Writes one code per line with CRLF endings, in query order; the writer is flushed but
        // not closed, leaving the response to the container.
        for (SecretKey secretKey : secretKeys) {
            writer.print(secretKey.getKey() + "\r\n");
        }
        writer.flush();
    }

    @Override
    public List<SecretKey> getByAuth(Auth2FA auth2FA) {
        if (Objects.isNull(auth2FA)) {
            return new ArrayList<>();
        }
        Query query = Query.select().where("AUTHID = ?", auth2FA.getID());
        SecretKey[] secretKeys = dbToolkit.useActiveObjects(
                ao -> ao.executeInTransaction(() -> ao.find(SecretKey.class, query)),
                dbToolkit::returnNull);
        // A null result becomes an empty mutable list, so callers can test isEmpty without a null
        // check.
        return Objects.isNull(secretKeys) ? new ArrayList<>() : Lists.newArrayList(secretKeys);
    }

    @Override
    public List<SecretKey> getByUser(UserProfile userProfile) {
        // When getByUserKey returns null, getByAuth's null check turns the result into an empty
        // list.
        return getByAuth(auth2FAService.getByUserKey(userProfile.getUserKey()));
    }

    @Override
    public void delete(SecretKey secretKey) {
        // Uses the single-argument useActiveObjects, with no transaction wrapper and no
        // returnNull.
        dbToolkit.useActiveObjects(ao -> ao.delete(secretKey));
    }

    @Override
    public void deleteList(List<SecretKey> secretKeys) {
        // Deletes the rows one call at a time; an empty list does nothing.
        secretKeys.forEach(this::delete);
    }

    /**
     * A matching code is used up, except in read-only mode (the flag callers pass), where it is
     * only checked.
     */
    @Override
    public boolean reserveSecretPass(Auth2FA auth2FA, String authPass, boolean isReadOnlyMode) {
        // A null record or a null code counts as no match.
        if (Objects.isNull(auth2FA) || Objects.isNull(authPass)) {
            return false;
        }
        // Matches on record id and on the code exactly as passed; the text is not trimmed or
        // normalised here.
        SecretKey secretKey = getByKey(auth2FA.getID(), authPass);
        if (Objects.isNull(secretKey)) {
            return false;
        }
        // Deleting the row after a successful lookup is what makes each code single-use; in
        // read-only mode the same code stays valid for later calls.
        if (!isReadOnlyMode) {
            delete(secretKey);
        }
        return true;
    }

    @Override
    public SecretKey getByKey(long auth2FAId, String secretKey) {
        // limit(1) returns only the first of any duplicate rows, so reserveSecretPass removes one
        // row per successful call.
        Query query = Query.select().where("AUTHID = ? AND KEY = ?", auth2FAId, secretKey).limit(1);
        SecretKey[] secretKeys = dbToolkit.useActiveObjects(
                ao -> ao.executeInTransaction(() -> ao.find(SecretKey.class, query)),
                dbToolkit::returnNull);
        return Objects.nonNull(secretKeys) && secretKeys.length > 0 ? secretKeys[0] : null;
    }

    @Override
    public void deleteAll() {
        // The condition ID > 0 deletes every code row with a positive ID, across all records at
        // once.
        dbToolkit.useActiveObjects(ao -> ao.deleteWithSQL(SecretKey.class, "ID > ?", 0));
    }

    @Override
    public void deleteBy(Auth2FA auth2FA) {
        // Removes every code of one record; a null auth2FA throws NullPointerException at getID.
        dbToolkit.useActiveObjects(ao -> ao.deleteWithSQL(SecretKey.class, "AUTHID = ?", auth2FA.getID()));
    }

    /**
     * Allowed while enrolment is unfinished, or once finishing it put the download mark in the
     * session.
     */
    @Override
    public boolean isAllowedToDownload(HttpServletRequest request, Auth2FA auth2FA) {
        if (Objects.isNull(auth2FA)) {
            return false;
        }
        // Same rule as isUserMustSeeCodes, but read from the entity's own flags rather than the
        // cached wrapper.
        if (auth2FA.getActive() && !auth2FA.getConfirmed()) {
            return true;
        }
        // getSession(false) avoids creating a session just for this check; with no session the
        // answer is false.
        HttpSession session = request.getSession(false);
        return Objects.nonNull(session)
                && Objects.nonNull(session.getAttribute(DOWNLOAD_CODES_PREFIX + auth2FA.getUserKey()));
    }
}
