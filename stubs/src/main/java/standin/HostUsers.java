// Stand-in host: users and groups from stubs/users.properties (SAL UserManager and UserAccessor).
package standin;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.search.page.PagerException;
import com.atlassian.user.search.query.EmailTermQuery;
import com.atlassian.user.search.query.GroupNameTermQuery;
import com.atlassian.user.search.query.MultiTermBooleanQuery;
import com.atlassian.user.search.query.Query;
import com.atlassian.user.search.query.UserNameTermQuery;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class HostUsers implements UserManager, UserAccessor {
    public static final String SESSION_USER = "seraph_defaultauthenticator_user";
    public static final String ADMINS = "confluence-administrators";
    static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    /** One user of the host: username = key. */
    public static final class HostUser implements UserProfile, ConfluenceUser {
        final String name;
        final String password;
        final String email;
        final String fullName;
        final Set<String> groups;

        HostUser(String name, String line) {
            String[] parts = line.split("\\|", -1);
            this.name = name;
            this.password = parts[0];
            this.email = parts[1];
            this.fullName = parts[2];
            this.groups = new TreeSet<>(List.of(parts[3].split(",")));
        }

        public UserKey getUserKey() { return new UserKey(name); }
        public UserKey getKey() { return getUserKey(); }
        public String getUsername() { return name; }
        public String getName() { return name; }
        public String getFullName() { return fullName; }
        public String getEmail() { return email; }
        public boolean checkPassword(String candidate) { return password.equals(candidate); }
    }

    private final Map<String, HostUser> users = new LinkedHashMap<>();

    public HostUsers(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        new TreeSet<>(properties.stringPropertyNames()).forEach(name -> users.put(name, new HostUser(name, properties.getProperty(name))));
    }

    public HostUser user(String name) {
        return name == null ? null : users.get(name);
    }

    public HostUser remoteUser(HttpServletRequest request) {
        HttpSession session = request == null ? null : request.getSession(false);
        return session == null ? null : user((String) session.getAttribute(SESSION_USER));
    }

    @Override
    public UserProfile getRemoteUser() {
        // This gives null on any thread that is not inside HostPages.LoginGate's filter chain,
        // because only that filter fills REQUEST.
        return remoteUser(REQUEST.get());
    }

    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        return remoteUser(request);
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return user(username);
    }

    @Override
    public UserProfile getUserProfile(UserKey userKey) {
        return userKey == null ? null : user(userKey.getStringValue());
    }

    @Override
    public boolean isUserInGroup(UserKey userKey, String group) {
        HostUser user = userKey == null ? null : user(userKey.getStringValue());
        return user != null && user.groups.contains(group);
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return isUserInGroup(userKey, ADMINS);
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        // Here system admin means only membership of the administrators group, the same test as
        // isAdmin. Confluence keeps system administrator as a separate, higher permission.
        return isAdmin(userKey);
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return user(name);
    }

    @Override
    public Pager<User> getUsers() {
        return new ListPager<>(new ArrayList<>(users.values()));
    }

    @SuppressWarnings("unchecked")
    private static <T> Predicate<T> matcher(Query<T> query) {
        if (query instanceof MultiTermBooleanQuery) {
            MultiTermBooleanQuery<T> multi = (MultiTermBooleanQuery<T>) query;
            return item -> multi.isAnd()
                    ? multi.getQueries().stream().allMatch(q -> matcher(q).test(item))
                    : multi.getQueries().stream().anyMatch(q -> matcher(q).test(item));
        }
        if (query instanceof UserNameTermQuery) {
            UserNameTermQuery term = (UserNameTermQuery) query;
            return item -> matches(((User) item).getName(), term.getTerm(), term.getMatchingRule());
        }
        if (query instanceof EmailTermQuery) {
            EmailTermQuery term = (EmailTermQuery) query;
            return item -> matches(((User) item).getEmail(), term.getTerm(), term.getMatchingRule());
        }
        GroupNameTermQuery term = (GroupNameTermQuery) query;
        return item -> matches(((Group) item).getName(), term.getTerm(), term.getMatchingRule());
    }

    private static boolean matches(String value, String term, String rule) {
        String text = value == null ? "" : value.toLowerCase();
        String wanted = term == null ? "" : term.toLowerCase();
        if ("contains".equals(rule)) {
            return text.contains(wanted);
        }
        return "starts_with".equals(rule) ? text.startsWith(wanted) : text.equals(wanted);
    }

    @Override
    public SearchResult<User> findUsers(Query<User> query) {
        List<User> found = findUsersAsList(query);
        return () -> new ListPager<>(found);
    }

    @Override
    public List<User> findUsersAsList(Query<User> query) {
        return users.values().stream().map(User.class::cast).filter(matcher(query)).collect(Collectors.toList());
    }

    @Override
    public SearchResult<Group> findGroups(Query<Group> query) {
        List<Group> found = groups().stream().filter(matcher(query)).collect(Collectors.toList());
        return () -> new ListPager<>(found);
    }

    /**
     * Groups exist here only as names listed by some user. A group with no members cannot be found
     * by findGroups or getGroup, unlike Confluence, which stores groups on their own.
     */
    private List<Group> groups() {
        return users.values().stream().flatMap(u -> u.groups.stream()).distinct().sorted()
                .map(name -> (Group) () -> name).collect(Collectors.toList());
    }

    @Override
    public Group getGroup(String name) {
        return groups().stream().filter(g -> g.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Iterable<ConfluenceUser> getMembers(Group group) {
        return users.values().stream().filter(u -> u.groups.contains(group.getName())).collect(Collectors.toList());
    }

    /** Pages of 100; iteration covers the current page. */
    static final class ListPager<T> implements Pager<T> {
        private static final int PAGE = 100;
        private final List<T> items;
        private int page;

        ListPager(List<T> items) {
            this.items = items;
        }

        @Override
        public List<T> getCurrentPage() {
            return items.subList(Math.min(page * PAGE, items.size()), Math.min((page + 1) * PAGE, items.size()));
        }

        @Override
        public void skipTo(int page) throws PagerException {
            if (page < 0 || page * PAGE >= Math.max(items.size(), 1)) {
                throw new PagerException("No page " + page);
            }
            this.page = page;
        }

        @Override
        public Iterator<T> iterator() {
            return getCurrentPage().iterator();
        }
    }
}
