/*
 * Looks up U2F device records in Active Objects for one user. Each query compares the user key
 * string against both the USERKEY and USERNAME columns and runs inside a transaction through
 * dbToolkit.useActiveObjects. A missing SAL user, or a failed database call, gives an empty list,
 * false or zero instead of an exception. getByUserKey works from a given key, while
 * hasRemoteUserU2FDevice and getDeviceCountByName work from the currently logged-in user.
 */
package com.dordedor.confluence.authplugin.services;

import com.dordedor.twofactor.core.model.entities.U2FDevice;
import com.dordedor.twofactor.core.services.database.TwoFADatabaseToolkit;
import com.dordedor.twofactor.core.services.entities.impl.U2FDeviceServiceImpl;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

@Named
public class ConfluenceU2FDeviceServiceImpl extends U2FDeviceServiceImpl {

    @Inject
    public ConfluenceU2FDeviceServiceImpl(
            UserManager salUserManager,
            TwoFADatabaseToolkit dbToolkit
    ) {
        super(salUserManager, dbToolkit);
    }

    /**
     * return all u2f devices by userkey
     *
     * @param userKey specified user key
     * @return {@link List}<{@link U2FDevice}>
     */
    @Override
    public List<U2FDevice> getByUserKey(UserKey userKey) {

        UserProfile userProfile = salUserManager.getUserProfile(userKey);
        // A user unknown to SAL yields a new empty list before the database is touched.
        if (Objects.isNull(userProfile)) {
            return new ArrayList<>();
        }

        // The same key string is bound to both placeholders, so a record matches if either column
        // holds it.
        Query query = Query.select().where("USERKEY = ? OR USERNAME = ?",
                userKey.getStringValue(), userKey.getStringValue()
        );

        U2FDevice[] devices = dbToolkit.useActiveObjects(
                activeObjects -> {
                    return activeObjects.executeInTransaction(() -> {
                        return activeObjects.find(U2FDevice.class, query);
                    });
                }, dbToolkit::returnNull
        );

        // A null result from useActiveObjects is also turned into an empty list.
        if (Objects.isNull(devices)) {
            return new ArrayList<>();
        }

        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add to
        // it, unlike the ArrayList returned in the empty cases.
        return Arrays.asList(devices);
    }

    @Override
    public boolean hasRemoteUserU2FDevice() {
        UserProfile remoteUser = salUserManager.getRemoteUser();
        // With no logged-in user the answer is false, and no query is run.
        if (Objects.isNull(remoteUser)) {
            return false;
        }

        return dbToolkit.useActiveObjects(
                        activeObjects -> {
                            Integer activeObjectCountResult = activeObjects.executeInTransaction(() -> {
                                Query query = Query.select().where("USERKEY = ? OR USERNAME = ?",
                                        remoteUser.getUserKey().getStringValue(),
                                        remoteUser.getUserKey().getStringValue()
                                );
                                return activeObjects.count(U2FDevice.class, query);
                            });
                            // A count of 1 or more gives true.
                            return activeObjectCountResult > 0;
                        }, dbToolkit::returnFalse
                );
    }

    @Override
    public long getDeviceCountByName(String name) {
        UserProfile remoteUser = salUserManager.getRemoteUser();

        if (Objects.isNull(remoteUser)) {
            return 0;
        }

        // The Integer count, or 0 from the fallback, is widened to the long return type.
        return dbToolkit.useActiveObjects(
                activeObjects -> {
                    Integer activeObjectCountResult = activeObjects.executeInTransaction(() -> {
                        // The parentheses matter: without them AND binds first, and every device
                        // whose USERNAME equals the key would be counted whatever its name.
                        Query query = Query.select().where("NAME = ? AND (USERKEY = ? OR USERNAME = ?)",
                                name, remoteUser.getUserKey().getStringValue(), remoteUser.getUserKey().getStringValue()
                        );
                        return activeObjects.count(U2FDevice.class, query);
                    });
                    return activeObjectCountResult;
                }, () -> 0
        );
    }

}
