// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.activeobjects.external;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.atlassian.activeobjects.spi.DatabaseType;

public interface ActiveObjectsModuleMetaData {
    boolean isInitialized();

    void awaitInitialization(long timeout, TimeUnit unit)
            throws ExecutionException, TimeoutException, InterruptedException;

    DatabaseType getDatabaseType();
}
