// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.confluence.user;

import java.util.List;

import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.search.query.Query;

public interface UserAccessor {
    /** Null when no user has that name. */
    ConfluenceUser getUserByName(String name);

    Pager<User> getUsers();

    SearchResult<User> findUsers(Query<User> query) throws EntityException;

    List<User> findUsersAsList(Query<User> query) throws EntityException;

    SearchResult<Group> findGroups(Query<Group> query) throws EntityException;

    /** Null when no group has that name. */
    Group getGroup(String name);

    Iterable<ConfluenceUser> getMembers(Group group);
}
