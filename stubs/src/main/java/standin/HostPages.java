// Stand-in host: the host's own pages (login, logout, home, delete user) and its login filter.
package standin;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;

import static org.apache.commons.text.StringEscapeUtils.escapeHtml4;

public class HostPages extends HttpServlet {
    private final HostUsers users;
    private final String deleteUsernameField;

    public HostPages(HostUsers users, String deleteUsernameField) {
        this.users = users;
        this.deleteUsernameField = deleteUsernameField;
    }

    private void page(HttpServletResponse response, String body) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html><html><body>" + body + "</body></html>");
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath();
        String context = request.getContextPath();
        HostUsers.HostUser user = users.remoteUser(request);
        if (path.equals("/login.action")) {
            String destination = request.getParameter("os_destination");
            page(response, "<h1>Log in</h1>" + (request.getParameter("error") != null ? "<p>Wrong username or password.</p>" : "")
                    + "<form method='post' action='" + context + "/dologin.action'>"
                    + "<input name='os_username' placeholder='Username'> <input name='os_password' type='password' placeholder='Password'>"
                    + "<input type='hidden' name='os_destination' value='" + escapeHtml4(destination == null ? "/" : destination) + "'>"
                    + "<button>Log in</button></form>");
        } else if (path.equals("/dologin.action")) {
            HostUsers.HostUser candidate = users.user(request.getParameter("os_username"));
            String destination = request.getParameter("os_destination");
            if (candidate == null || !candidate.checkPassword(request.getParameter("os_password"))) {
                response.sendRedirect(context + "/login.action?error=true");
                return;
            }
            request.getSession(true).setAttribute(HostUsers.SESSION_USER, candidate.getUsername());
            response.sendRedirect(context + (destination == null || !destination.startsWith("/") ? "/" : destination));
        } else if (path.equals("/logout.action")) {
            if (request.getSession(false) != null) {
                request.getSession().invalidate();
            }
            response.sendRedirect(context + "/login.action");
        } else if (path.equals("/admin/users/removeuser-confirm.action")) {
            if (user == null || !users.isAdmin(user.getUserKey())) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // Only a confirmation page is shown here; the named user stays in HostUsers. In
            // Confluence, this action removes the account.
            page(response, "<p>User " + escapeHtml4(request.getParameter(deleteUsernameField)) + " removed.</p>");
        } else if (path.equals("/") || path.isEmpty()) {
            page(response, user == null
                    ? "<h1>Home</h1><p>Not logged in. <a href='" + context + "/login.action'>Log in</a></p>"
                    : "<h1>Home</h1><p>Logged in as " + escapeHtml4(user.getUsername()) + ".</p><p>"
                    + "<a href='" + context + "/plugins/servlet/authplugin/tfaconfiguration'>Two-factor authentication</a> | "
                    + "<a href='" + context + "/logout.action'>Log out</a></p>");
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** The host's login filter: makes the request's user known to SAL for the rest of the chain. */
    public static class LoginGate implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HostUsers.REQUEST.set((HttpServletRequest) request);
            try {
                chain.doFilter(request, response);
            } finally {
                HostUsers.REQUEST.remove();
            }
        }

        @Override
        public void destroy() {
        }
    }
}
