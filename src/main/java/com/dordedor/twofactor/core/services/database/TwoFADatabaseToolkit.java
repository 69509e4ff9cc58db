/*
 * Puts each ActiveObjects call behind a readiness check, so database work runs only once the
 * module has initialized. The value-returning useActiveObjects applies the caller's function or,
 * when the module is not ready, returns the onError supplier's value. returnNull and returnFalse
 * fit as that supplier. The nested classes hold where-clause fragments for user-key lookups.
 */
package com.dordedor.twofactor.core.services.database;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Named
public class TwoFADatabaseToolkit {
    @ComponentImport
    private final ActiveObjects ao;

    /**
     * Becomes true once initialization is seen and is not rechecked after that. It stays false
     * after a failed wait, so the next call waits again.
     */
    private boolean activeObjectsReady = false;

    @Inject
    public TwoFADatabaseToolkit(ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    private boolean isActiveObjectsReady() {
        if (!activeObjectsReady) {
            if (!ao.moduleMetaData().isInitialized()) {
                try {
                    // Blocks for at most 15 seconds. An execution error or timeout returns false
                    // at once. An interrupt restores the thread's flag and falls through to the
                    // recheck below.
                    ao.moduleMetaData().awaitInitialization(15L, TimeUnit.SECONDS);
                } catch (ExecutionException | TimeoutException e) {
                    log.error("Issues with ActiveObjects", e);
                    return false;
                } catch (InterruptedException e) {
                    log.error("Issues with ActiveObjects", e);
                    Thread.currentThread().interrupt();
                }
            }
            activeObjectsReady = ao.moduleMetaData().isInitialized();
        }
        return activeObjectsReady;
    }

    /**
     * Usable as a method reference for onError, e.g. toolkit::returnNull yields null when the
     * module is not ready.
     */
    public <T> T returnNull() {
        return null;
    }

    public boolean returnFalse() {
        return false;
    }

    public <T> T useActiveObjects(Function<ActiveObjects, T> aoFunction, Supplier<T> onError) {
        return isActiveObjectsReady() ? aoFunction.apply(ao) : onError.get();
    }

    /**
     * When the module is not ready the consumer is skipped, and the caller gets no signal.
     */
    public void useActiveObjects(Consumer<ActiveObjects> aoFunction) {
        if (isActiveObjectsReady()) {
            aoFunction.accept(ao);
        }
    }

    /**
     * Returns the metadata without the readiness wait.
     */
    public ActiveObjectsModuleMetaData openAOModuleMetaData() {
        return ao.moduleMetaData();
    }

    @UtilityClass
    public static final class CredentialQuery {
        public static final String FIND_BY_USER_KEY = "USER_KEY = ?";
    }

    public static class U2FDeviceServiceImpl {
        /**
         * Uses the column USERKEY, without the underscore used in CredentialQuery.
         */
        public static final String FIND_BY_USER_KEY = "USERKEY = ?";
    }
}
