/*
 * Exercises the mobile-app side of two-factor login in two ways. Over HTTP it uses the validate
 * and is_allowed REST calls and a mobile login, judged by status codes, message text and
 * redirects. It also calls AuthFilterManager.getAuthMobileResult directly with a proxy request and
 * checks the FilterState chosen for an enrolled, a plain, a forced and a locked user. Every case
 * builds its own TestHost, so brute-force settings and failure counts start fresh.
 */
package com.dordedor.twofactor.core;

import com.dordedor.twofactor.core.security.AuthFilterManager;
import com.dordedor.twofactor.core.security.FilterState;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.Force2FAService;
import com.dordedor.twofactor.core.services.LoginActionService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.services.entities.FailLogin2FAService;
import com.dordedor.twofactor.core.services.servlets.impl.FilterServiceImpl;
import com.atlassian.sal.api.user.UserManager;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MobileAppJobTest {
    /**
     * The validate and is_allowed calls are appended to this prefix.
     */
    static final String REST = "/rest/authpluginresources/1.0/totp_resources/";

    private static HttpResponse<String> validate(TestHost.Client app, String username, String code) throws Exception {
        // The JSON body is built by plain concatenation, so usernames and codes passed here must
        // contain no quotes or backslashes.
        return app.postJson(REST + "validate", "{\"username\":\"" + username + "\",\"code\":\"" + code + "\"}");
    }

    @Test
    void validateAnswersOkWrongCodeAndLocked() throws Exception {
        try (TestHost host = new TestHost()) {
            String secret = UserSecondFactorTest.enrol(host.client().login("alice"));
            // Brute-force protection is switched on only after enrolment, so the wrong codes below
            // count towards a lockout.
            host.bean(ConfigurationService.class).setAuthBruteForceEnable(true);
            TestHost.Client app = host.client();
            assertEquals(200, validate(app, "alice", UserSecondFactorTest.now(secret)).statusCode());
            // A user without enrolment gets the same 400 as a wrong code, so the message text is
            // what tells the cases apart.
            HttpResponse<String> noTwoFactor = validate(app, "bob", "123456");
            assertEquals(400, noTwoFactor.statusCode());
            assertTrue(noTwoFactor.body().contains("Two-factor login failed. Two-factor authentication is not enabled for this user."));
            // Three wrong codes each get the wrong-code text. After them even the current correct
            // code is refused with the 15-minute lockout message, so three failures are enough to
            // lock here.
            for (int attempt = 0; attempt < 3; attempt++) {
                HttpResponse<String> wrong = validate(app, "alice", "wrong");
                assertEquals(400, wrong.statusCode());
                assertTrue(wrong.body().contains("Two-factor login failed. The code is wrong."));
            }
            HttpResponse<String> locked = validate(app, "alice", UserSecondFactorTest.now(secret));
            assertEquals(400, locked.statusCode());
            assertTrue(locked.body().contains("locked for this many minutes: 15"));
        }
    }

    @Test
    void unlicensedIsAllowedAndMobileLoginFiltersPassRequestsOn() throws Exception {
        try (TestHost host = new TestHost()) {
            UserSecondFactorTest.enrol(host.client().login("alice"));
            TestHost.Client app = host.client();
            // is_allowed answers 400 for an enrolled user who sends the mobile user agent.
            HttpResponse<String> allowed = app.postJson(REST + "is_allowed", "{\"username\":\"alice\",\"userAgent\":\"" + FilterServiceImpl.MOBILE + "\"}");
            assertEquals(400, allowed.statusCode());
            // The form posts the password fields plus the plugin's extra fields with the mobile
            // agent, and the response must point Location at the site root.
            HttpResponse<String> login = app.http.send(HttpRequest.newBuilder(URI.create(host.host.baseUrl + "/dologin.action"))
                    .header("User-Agent", FilterServiceImpl.MOBILE).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("os_username=alice&os_password=alice&alpha_auth_username=alice&tfa-login-key=1"))
                    .build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(host.host.baseUrl + "/", login.headers().firstValue("Location").orElseThrow());
            // A later request to the root with the same agent is sent to the plugin's authlogin
            // servlet with a targetUrl, so the session still has to pass that page.
            HttpResponse<String> home = app.http.send(HttpRequest.newBuilder(URI.create(host.host.baseUrl + "/"))
                    .header("User-Agent", FilterServiceImpl.MOBILE).build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(home.headers().firstValue("Location").orElseThrow().contains("/plugins/servlet/authplugin/authlogin?targetUrl="));
        }
    }

    /** A request from 127.0.0.1 with a session of its own: a test double for the gated code below. */
    private static HttpServletRequest request() {
        // Session attributes live in this map, so a value stored through setAttribute is read back
        // by later getAttribute calls on the same request; every other method on either proxy
        // returns null.
        Map<String, Object> attributes = new HashMap<>();
        ClassLoader loader = MobileAppJobTest.class.getClassLoader();
        HttpSession session = (HttpSession) Proxy.newProxyInstance(loader, new Class<?>[]{HttpSession.class},
                (proxy, method, args) -> method.getName().equals("getAttribute") ? attributes.get(args[0])
                        : method.getName().equals("setAttribute") ? attributes.put((String) args[0], args[1]) : null);
        // getSession ignores its arguments, so every call on one request yields the same session.
        return (HttpServletRequest) Proxy.newProxyInstance(loader, new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getSession") ? session
                        : method.getName().equals("getRemoteAddr") ? "127.0.0.1" : null);
    }

    @Test
    void mobileResultBehindTheLicenceCheck() throws Exception {
        try (TestHost host = new TestHost()) {
            UserSecondFactorTest.enrol(host.client().login("alice"));
            UserManager users = host.bean(UserManager.class);
            ConfigurationService configuration = host.bean(ConfigurationService.class);
            AuthFilterManager manager = host.bean(AuthFilterManager.class);
            // Each call builds a new request and so a new, empty session, while the collaborators
            // are looked up from the host every time.
            java.util.function.Function<String, FilterState> result = username -> manager.getAuthMobileResult(
                    host.bean(Auth2FAService.class), request(), configuration, users, host.bean(FailLogin2FAService.class),
                    host.bean(Force2FAService.class), users.getUserProfile(username).getUserKey(), REST + "is_allowed");
            // With default settings an enrolled user gets BREAK and a user without enrolment gets
            // LOGGED_IN; forceAll then turns the latter into FORCE.
            assertEquals(FilterState.BREAK, result.apply("alice"));
            assertEquals(FilterState.LOGGED_IN, result.apply("bob"));
            configuration.setAuthForceType("forceAll");
            assertEquals(FilterState.FORCE, result.apply("bob"));
            configuration.setAuthBruteForceEnable(true);
            HttpServletRequest request = request();
            // Three failures are recorded on one request, yet result uses a new request with an
            // empty session and still sees LOCKED, so the lock is held against the user, not the
            // session.
            for (int attempt = 0; attempt < 3; attempt++) {
                host.bean(LoginActionService.class).failLogin(users.getUserProfile("alice"), request);
            }
            assertEquals(FilterState.LOCKED, result.apply("alice"));
        }
    }
}
