/*
 * Base service that stores and queries U2F device records through the database toolkit's
 * useActiveObjects callback. add sets all four fields before saving, and reads by id or user key
 * fall back to null or an empty list on failure. Two queries are limited to the current request's
 * user through the SAL user manager and return false or 0 when there is no such user. Records can
 * be deleted singly, by user key, or all at once.
 */
package com.dordedor.twofactor.core.services.entities.impl;

import com.dordedor.twofactor.core.model.entities.U2FDevice;
import com.dordedor.twofactor.core.services.database.TwoFADatabaseToolkit;
import com.dordedor.twofactor.core.services.entities.U2FDeviceService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Qualifier;

public abstract class U2FDeviceServiceImpl implements U2FDeviceService {

    @ComponentImport
    protected final UserManager salUserManager;
    protected final TwoFADatabaseToolkit dbToolkit;

    protected U2FDeviceServiceImpl(@Qualifier("userManager") UserManager salUserManager,
                                   TwoFADatabaseToolkit dbToolkit) {
        this.salUserManager = salUserManager;
        this.dbToolkit = dbToolkit;
    }

    @Override
    public U2FDevice add(String userKey, String name, Date createdAt,  String registerJson) {
        // Returns null if the database work fails.
        return dbToolkit.useActiveObjects(
                ao -> ao.executeInTransaction(() -> {
                            U2FDevice u2FD = ao.create(U2FDevice.class);
                            u2FD.setCreatedAt(createdAt);
                            u2FD.setName(name);
                            u2FD.setUserKey(userKey);
                            u2FD.setRegisterDataJson(registerJson);
                            u2FD.save();
                            return u2FD;
                        }),
                dbToolkit::returnNull);
    }

    @Override
    public U2FDevice getById(int id) {
        return dbToolkit.useActiveObjects(
                ao -> ao.executeInTransaction(() -> ao.get(U2FDevice.class, id)),
                dbToolkit::returnNull);
    }

    @Override
    public List<U2FDevice> getByUserKey(UserKey userKey) {
        // The condition string comes from the toolkit and takes the user key as its single
        // argument.
        Query query = Query.select().where(TwoFADatabaseToolkit.U2FDeviceServiceImpl.FIND_BY_USER_KEY, userKey.getStringValue());
        U2FDevice[] u2FDevices = dbToolkit.useActiveObjects(
                ao -> ao.executeInTransaction(() -> ao.find(U2FDevice.class, query)),
                dbToolkit::returnNull);

        // A failed lookup is reported as no devices.
        if (Objects.isNull(u2FDevices)) {
            return new ArrayList<>();
        }

        return Lists.newArrayList(u2FDevices);
    }

    @Override
    public void delete(U2FDevice u2FDevice) {
        // Runs outside an explicit transaction, unlike add and the lookups.
        dbToolkit.useActiveObjects(ao -> ao.delete(u2FDevice));
    }

    @Override
    public boolean hasRemoteUserU2FDevice() {
        // Without a request user the answer is false and no query is made.
        UserProfile remoteUser = salUserManager.getRemoteUser();

        if (Objects.isNull(remoteUser)) {
            return false;
        }

        // The count is compared inside the callback, and a database failure falls back to false.
        return dbToolkit.useActiveObjects(
                ao -> ao.executeInTransaction(() -> {
                    Query query = Query.select().where(TwoFADatabaseToolkit.U2FDeviceServiceImpl.FIND_BY_USER_KEY, remoteUser.getUserKey().
                            getStringValue());
                    return ao.count(U2FDevice.class, query);
                }) > 0,
                dbToolkit::returnFalse);
    }

    @Override
    public long getDeviceCountByName(String name) {
        UserProfile remoteUser = salUserManager.getRemoteUser();

        if (Objects.isNull(remoteUser)) {
            return 0;
        }

        return dbToolkit.useActiveObjects(
                ao -> ao.executeInTransaction(() -> {
                    // Counts devices with this exact name owned by the current user; the result is
                    // 0 with no user or on failure.
                    Query query = Query.select().where("NAME = ? AND USERKEY = ?", name,
                            remoteUser.getUserKey().getStringValue());
                    return ao.count(U2FDevice.class, query);
                }),
                () -> 0);
    }

    @Override
    public void deleteAll() {
        dbToolkit.useActiveObjects(
                ao -> ao.deleteWithSQL(U2FDevice.class, "ID > ?", 0));
    }

    @Override
    public void deleteByUserKey(String userKey) {
        dbToolkit.useActiveObjects(
                ao -> ao.deleteWithSQL(U2FDevice.class, TwoFADatabaseToolkit.U2FDeviceServiceImpl.FIND_BY_USER_KEY, userKey));
    }
}
