// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.activeobjects.external;

import java.util.function.Supplier;

import net.java.ao.Entity;
import net.java.ao.Query;

public interface ActiveObjects {
    ActiveObjectsModuleMetaData moduleMetaData();

    <T> T executeInTransaction(Supplier<T> callback);

    <T extends Entity> T create(Class<T> type);

    <T extends Entity> T get(Class<T> type, int id);

    <T extends Entity> T[] find(Class<T> type, Query query);

    int count(Class<? extends Entity> type, Query query);

    void delete(Entity... entities);

    /** Deletes the rows matching the SQL where-clause; returns the number deleted. */
    int deleteWithSQL(Class<? extends Entity> type, String criteria, Object... parameters);
}
