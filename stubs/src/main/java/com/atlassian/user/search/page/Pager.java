// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.user.search.page;

import java.util.List;

/** Pages through results; iteration covers the current page. */
public interface Pager<T> extends Iterable<T> {
    List<T> getCurrentPage();

    /** Moves to the page with the given 0-based index; throws if there is no such page. */
    void skipTo(int page) throws PagerException;
}
