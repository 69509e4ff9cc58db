// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.user.search.query;

/** A search for entities of type T (users or groups). */
public interface Query<T> {
}
