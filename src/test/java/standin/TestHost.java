/*
 * Runs a Host on a free port with a private in-memory H2 database for one test, and hands out HTTP
 * clients that talk to it. The constructor builds the host, bean fetches components from the
 * host's plugin, and close stops the host, so a test can hold it in try-with-resources. Each
 * Client keeps its own cookie jar, so the session that login sets carries into that client's later
 * get, postJson and token calls but not into other clients. token reads the user's 2FA
 * configuration page, so it is meant to follow login.
 */
package standin;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the stand-in host on a free port with an in-memory database, and a browser-like client. */
public class TestHost implements AutoCloseable {
    public final Host host;

    public TestHost() throws Exception {
        // Port 0 lets the system pick a free port. The random UUID gives each TestHost its own H2
        // memory database. DB_CLOSE_DELAY=-1 keeps that database alive while no connection is
        // open, until the JVM ends.
        host = new Host(0, "/confluence", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    }

    public <T> T bean(Class<T> type) {
        return host.plugin.getBean(type);
    }

    public Client client() {
        return new Client();
    }

    @Override
    public void close() throws Exception {
        host.stop();
    }

    /** Keeps its cookies; does not follow redirects. */
    public class Client {
        /**
         * There is one CookieManager per Client, so each client is a separate browser session. The
         * builder leaves redirects at HttpClient's default of never following them, so a redirect
         * comes back as the 3xx response itself.
         */
        public final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        public HttpResponse<String> send(String method, String path, String contentType, String body) throws Exception {
            // path is appended to host.baseUrl as it stands, so callers pass it with its leading
            // slash, for example /dologin.action. A null body sends no body at all.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.baseUrl + path))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            if (contentType != null) {
                request.header("Content-Type", contentType);
            }
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        public HttpResponse<String> get(String path) throws Exception {
            return send("GET", path, null, null);
        }

        public HttpResponse<String> postJson(String path, String json) throws Exception {
            return send("POST", path, "application/json", json);
        }

        /** The XSRF token that the user's 2FA page carries. */
        public String token() throws Exception {
            // Takes the hex value of the first data-atl-token attribute on the page, and gives
            // null when the page carries none.
            Matcher matcher = Pattern.compile("data-atl-token=\"([0-9a-f]+)\"").matcher(get("/plugins/servlet/authplugin/tfaconfiguration").body());
            return matcher.find() ? matcher.group(1) : null;
        }

        public Client login(String user) throws Exception {
            // The form sends the user name as the password too. The response is dropped, so a
            // successful login shows only in the session cookie kept for later calls.
            send("POST", "/dologin.action", "application/x-www-form-urlencoded", "os_username=" + user + "&os_password=" + user);
            return this;
        }
    }
}
