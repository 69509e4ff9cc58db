// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.user.search;

import com.atlassian.user.search.page.Pager;

/** What UserAccessor.findUsers/findGroups return; callers only take its pager. */
public interface SearchResult<T> {
    Pager<T> pager();
}
