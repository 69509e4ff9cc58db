// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.user.search.query;

import java.util.List;

public class MultiTermBooleanQuery<T> implements Query<T> {
    private final List<Query<T>> queries;
    private final boolean and;

    private MultiTermBooleanQuery(List<Query<T>> queries, boolean and) {
        this.queries = queries;
        this.and = and;
    }

    /** Matches entities that match any of the queries (OR). */
    @SafeVarargs
    public static <T> MultiTermBooleanQuery<T> anyOf(Query<T>... queries) {
        return new MultiTermBooleanQuery<>(List.of(queries), false);
    }

    public List<Query<T>> getQueries() {
        return queries;
    }

    /** True for AND, false for OR. */
    public boolean isAnd() {
        return and;
    }
}
