/*
 * Looks up Confluence users and groups through UserAccessor and converts them to PersonDTO and
 * GroupDTO objects for the 2FA core. The paged searches (by name, by email, and over all users
 * from getUsers) each build a Pager and pass it to collectUsers. collectUsers maps an offset-based
 * page request onto 100-user pager pages and reads one extra user to learn whether a next page
 * exists. The list searches cap their results instead of paging. logout ends the 2FA session
 * before clearing the authenticated user from the HTTP session.
 */
package com.dordedor.confluence.authplugin.services;

import com.dordedor.twofactor.core.dtolayer.converter.DoForwardConverter;
import com.dordedor.twofactor.core.dtolayer.dtos.CommonTwoFANextPageDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.GroupDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.PersonDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAPage;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAPageRequest;
import com.dordedor.twofactor.core.services.AuthLoginService;
import com.dordedor.twofactor.core.services.UserActionService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.search.page.PagerException;
import com.atlassian.user.search.query.EmailTermQuery;
import com.atlassian.user.search.query.GroupNameTermQuery;
import com.atlassian.user.search.query.MultiTermBooleanQuery;
import com.atlassian.user.search.query.Query;
import com.atlassian.user.search.query.UserNameTermQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class UserActionServiceImpl implements UserActionService {

    private static final Logger logger = LoggerFactory.getLogger(UserActionService.class);

    /**
     * This is the size of the first user page at which findUsers switches from 'contains' to
     * 'starts_with' matching.
     */
    private static final int MATCHING_RULE_SELECTION_TRIGGER = 1000;

    @ConfluenceImport
    private final UserAccessor userAccessor;

    private final AuthLoginService authLoginService;

    private final DoForwardConverter<User, PersonDTO> personDTOConverter;

    private final DoForwardConverter<Group, GroupDTO> groupDTOConverter;

    @Inject
    public UserActionServiceImpl(UserAccessor userAccessor,
                                 AuthLoginService authLoginService,
                                 DoForwardConverter<User, PersonDTO> personDTOConverter,
                                 DoForwardConverter<Group, GroupDTO> groupDTOConverter) {
        this.userAccessor = userAccessor;
        this.personDTOConverter = personDTOConverter;
        this.authLoginService = authLoginService;
        this.groupDTOConverter = groupDTOConverter;
    }

    /**
     * skipTo is called for its effect on the pager as well as for the answer. A normal return
     * counts as a next page, and a PagerException counts as none.
     */
    private boolean hasNextPage(int nextPage, Pager<?> pager) {
        try {
            pager.skipTo(nextPage);
            return true;
        } catch (PagerException ignore) {}
        return false;
    }

    /**
     * Pager pages are taken as 100 users each. One user past the limit is read to learn whether a
     * next page exists. Example: limit 30 and currentPage 4 give startFrom = 120 % 100 = 20 and
     * page = 120 / 100 = 1, so collecting starts at index 20 of pager page 1.
     */
    private TwoFAPage<PersonDTO> collectUsers(int currentPage, int limit, Pager<User> pager) {
        // The limit plus one, so that a full result proves at least one more user exists.
        int localLimit = limit + 1;
        int startFrom = (limit * currentPage) % 100;
        int page = (currentPage * limit) / 100;
        List<PersonDTO> result = new ArrayList<>(localLimit);
        // index restarts for every pager page; startFrom applies to the first page visited only.
        while (hasNextPage(page++, pager)) {
            int index = 0;
            for (User user : pager) {
                // index++ runs for every user, skipped or not, so index counts how many users were
                // read from this pager page.
                if (index++ >= startFrom) {
                    result.add(personDTOConverter.doForward(user));
                }
                // Reading stops once limit + 1 users are held; the outer loop then ends as well,
                // because index is below 100.
                if (result.size() >= localLimit) {
                    break;
                }
            }
            // Fewer than 100 users read means the pager page ran out or the limit was reached.
            // Example: limit 30 and currentPage 3 give startFrom 90 on page 0. Ten users fill
            // indices 90 to 99 and index reaches 100, so reading continues on page 1 with
            // startFrom 0 until 31 users are held at index 21.
            if (index < 100) {
                break;
            }
            startFrom = 0;
        }
        CommonTwoFANextPageDTO nextPageInfo = null;
        // Only a full limit + 1 result offers the next page number; otherwise nextPageInfo stays
        // null, and limit(limit) below drops the extra user.
        if (result.size() >= localLimit) {
            nextPageInfo = new CommonTwoFANextPageDTO(currentPage + 1);
        }
        return new TwoFAPage<>(nextPageInfo, result.stream().limit(limit).toArray(PersonDTO[]::new));
    }

    private String selectMatchingRuleForUser(List<User> users) {
        // Example: 999 users on the first page give 'contains', and 1000 give 'starts_with'.
        return users.size() < MATCHING_RULE_SELECTION_TRIGGER ? "contains" : "starts_with";
    }

    /**
     * Find users by username
     *
     * @param username specified username or null
     * @return List of {@link PersonDTO} with specific values
     */
    @Override
    public List<PersonDTO> findUsers(String username) {
        List<User> usersAsList;

        try {
            // The first page of all users is read in both branches: it supplies up to 30 users for
            // a blank name, and otherwise its size picks the matching rule.
            List<User> firstPageOfUsers = userAccessor.getUsers().getCurrentPage();
            usersAsList = StringUtil.isBlank(username)
                    ? firstPageOfUsers.stream().limit(30).collect(Collectors.toList())
                    : userAccessor.findUsersAsList(
                    new UserNameTermQuery(username, selectMatchingRuleForUser(firstPageOfUsers)));
        } catch (EntityException e) {
            // An EntityException from either lookup ends in an empty list.
            logger.info("Username #" + username + " not found");
            return new ArrayList<>();
        }

        return personDTOConverter.doForwardList(usersAsList);
    }

    /**
     * Find users by username
     *
     * @param name specified username or null
     * @return page of {@link PersonDTO} with specific values
     */
    @Override
    public TwoFAPage<PersonDTO> findUsers(String name, TwoFAPageRequest pageRequest) {
        try {
            int currentPage = CommonTwoFANextPageDTO.getPageValueFromPageRequest(pageRequest);
            // Unlike the one-argument findUsers, this always uses 'contains' matching.
            Pager<User> pager =
                    userAccessor.findUsers(new UserNameTermQuery(name, "contains")).pager();
            return collectUsers(currentPage, pageRequest.getLimit(), pager);
        } catch (EntityException exception) {
            // The error is logged rather than thrown, and control falls through to the empty page
            // below.
            logger.error("Something went wrong in 'findUsers'", exception);
        }
        return TwoFAPage.emptyPage(PersonDTO.class);
    }

    /**
     * Find users by user email
     *
     * @param email specified user email or null
     * @return page of {@link PersonDTO} with specific values
     */
    @Override
    public TwoFAPage<PersonDTO> findUsersByEmail(String email, TwoFAPageRequest pageRequest) {
        try {
            int currentPage = CommonTwoFANextPageDTO.getPageValueFromPageRequest(pageRequest);
            // Paged exactly like the name search, but matching on the email field.
            Pager<User> pager = userAccessor.findUsers(new EmailTermQuery(email, "contains")).pager();
            return collectUsers(currentPage, pageRequest.getLimit(), pager);
        } catch (EntityException exception) {
            logger.error("Something went wrong in 'findUsersByEmail'", exception);
        }
        return TwoFAPage.emptyPage(PersonDTO.class);
    }

    /**
     * Find active users for the requested page.
     *
     * @param pageRequest contains current page and limit of find this page
     * @return page of {@link PersonDTO} with specific values
     */
    @Override
    public TwoFAPage<PersonDTO> requestedActiveUser(TwoFAPageRequest pageRequest) {
        int currentPage = CommonTwoFANextPageDTO.getPageValueFromPageRequest(pageRequest);
        // There is no search term here; the pager from getUsers is paged directly, and nothing is
        // caught.
        Pager<User> pager =  userAccessor.getUsers();
        return collectUsers(currentPage, pageRequest.getLimit(), pager);
    }

    /**
     * Find groups by group name
     *
     * @param name specified group name or null
     * @return List of {@link GroupDTO} with specific values
     */
    @Override
    public List<GroupDTO> findGroups(String name) {
        try {
            // Only the pager's current page is read, cut to 15 groups; the raw List cast lets its
            // elements be treated as Group.
            List<Group> groups = (List) userAccessor
                    .findGroups(new GroupNameTermQuery(name, "contains"))
                    .pager().getCurrentPage().stream().limit(15)
                    .collect(Collectors.toList());

            return groupDTOConverter.doForwardList(groups);

        } catch (EntityException e) {
            logger.info("Group with name #" + name + " not found");
            return new ArrayList<>();
        }
    }

    /**
     * Logout remote user
     */
    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response) {

        // The 2FA login state is ended first; then Seraph's default-authenticator user attribute
        // is set to null, so the session no longer holds a logged-in user.
        authLoginService.logout2fa(request.getSession());
        request.getSession().setAttribute("seraph_defaultauthenticator_user", null);

    }

    @Override
    public List<String> findUsersKeyByGroup(String groupName) {
        // The group is resolved by name, and each member's key is collected as a string in the
        // order getMembers yields them.
        Iterable<ConfluenceUser> members = userAccessor.getMembers(userAccessor.getGroup(groupName));
        List<String> usersKey = new ArrayList<>();
        for (ConfluenceUser user: members) {
            usersKey.add(user.getKey().getStringValue());
        }
        return usersKey;
    }

    @Override
    public List<PersonDTO> findSelectedUsers(String ...usernames) {
        // With no usernames given, an empty list is returned without querying.
        if (usernames.length > 0) {
            try {
                // One name query is built per username, and anyOf combines them so a user matching
                // any one of them is returned.
                Query<User>[] queries = Arrays.stream(usernames)
                        .map(UserNameTermQuery::new)
                        .toArray(UserNameTermQuery[]::new);

                return personDTOConverter.doForwardList(
                        userAccessor.findUsersAsList(MultiTermBooleanQuery.anyOf(queries))
                );
            } catch (EntityException e) {
                // After logging, control falls through to the empty list below.
                logger.info("Usernames {} not found", Arrays.toString(usernames));
            }
        }

        return new ArrayList<>();
    }

}
