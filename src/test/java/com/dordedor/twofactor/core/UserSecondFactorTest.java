/*
 * Drives the user's second-factor jobs end to end over HTTP against a TestHost: enrolling TOTP,
 * logging in with a code, a recovery code or a remembered device, the brute-force lock, forced
 * setup, the address whitelist and disabling. The static helpers are shared with
 * UserSecondFactorRulesTest: enrol needs a logged-in client and computes a valid code from the
 * secret the server hands out, post adds the client's atl_token to every TOTP call, and location
 * and logged read redirects and audit rows back. Each test builds a fresh host and closes it in
 * try-with-resources. A user who enrols in one client must log in again with a new client to be
 * asked for the second factor.
 */
package com.dordedor.twofactor.core;

import com.dordedor.twofactor.core.dtolayer.dtos.IpFilterDTO;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.services.rest.impl.TOTPRestServiceImpl;
import net.java.ao.Query;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs J2-J10 through HTTP against the running stand-in host. */
class UserSecondFactorTest {
    /**
     * Base path of the TOTP REST resource; post and enrol append the call name to it.
     */
    static final String TOTP = "/rest/authpluginresources/1.0/totp_resources/";

    /** The current code, taken outside the last two seconds of its 30-second step, so the server checks it in the same step. */
    static String now(String secret) throws Exception {
        // Milliseconds left in the current 30-second step. At 29000 ms past a step boundary this
        // is 1000, which is under 2000, so the method sleeps into the next step before computing
        // the code.
        long untilNextStep = 30000 - System.currentTimeMillis() % 30000;
        if (untilNextStep < 2000) {
            Thread.sleep(untilNextStep);
        }
        // The code is zero-padded to six digits, so a value such as 4213 is sent as 004213.
        return String.format("%06d", RulesTest.code(secret, System.currentTimeMillis()));
    }

    static HttpResponse<String> post(TestHost.Client client, String call, String json) throws Exception {
        // Every call gets the client's current atl_token appended as a query parameter.
        return client.postJson(TOTP + call + "?atl_token=" + client.token(), json);
    }

    /** Enables TOTP with a current code and finishes registration; returns the secret. */
    static String enrol(TestHost.Client client) throws Exception {
        // The secret is pulled out of the get_totp JSON by a regex; \w+ stops at the closing
        // quote, and find() must succeed or the test fails here.
        Matcher matcher = Pattern.compile("\"secretKey\":\"(\\w+)\"").matcher(client.get(TOTP + "get_totp").body());
        assertTrue(matcher.find());
        assertEquals(200, post(client, "enable_totp", "{\"code\":\"" + now(matcher.group(1)) + "\"}").statusCode());
        assertEquals(200, post(client, "finish_registration", "{}").statusCode());
        return matcher.group(1);
    }

    static String location(HttpResponse<String> response) {
        // An absent Location header gives an empty string, so the callers' contains checks fail
        // instead of throwing.
        return response.headers().firstValue("Location").orElse("");
    }

    static int logged(TestHost host, String user, LogActionType type) {
        // Counts audit-log rows that match both the user name and the enum name of the action
        // type.
        return host.bean(LoggerActionService.class).getByQuery(Query.select().where("USERNAME = ? AND ACTIONTYPE = ?", user, type.name())).size();
    }

    /** Test double: hands the TOTP REST service a plug-in info service that reports licensed. */
    static void licensed(TestHost host) throws Exception {
        // Replaces the pluginInfoService of the TOTP REST service bean with the one from
        // AdminJobsTest.licensedInfo; the tests call it after enrolment and before the login being
        // checked.
        AdminJobsTest.set(host.bean(TOTPRestServiceImpl.class), "pluginInfoService", AdminJobsTest.licensedInfo(host));
    }

    @Test
    void enrolmentEnablesWithACurrentCodeShowsAndDownloadsCodesAndFinishes() throws Exception {
        try (TestHost host = new TestHost()) {
            TestHost.Client alice = host.client().login("alice");
            String page = alice.get("/plugins/servlet/authplugin/tfaconfiguration").body();
            // The secret is read from the configuration page's HTML here, not from get_totp, so
            // the page is checked to show it.
            Matcher secret = Pattern.compile("id=\"secret\">(\\w+)<").matcher(page);
            assertTrue(secret.find());
            // The QR endpoint returns the image as text, and only its leading characters are
            // checked.
            assertTrue(alice.get(TOTP + "get_qr_image").body().startsWith("iVBOR"));
            HttpResponse<String> wrong = post(alice, "enable_totp", "{\"code\":\"000000\"}");
            assertEquals(400, wrong.statusCode());
            assertTrue(wrong.body().contains("\"errorCode\":\"auth.text.auth-wrong-code\""));
            // A refused code leaves exactly one PASS_2FA_FAILED row for alice.
            assertEquals(1, logged(host, "alice", LogActionType.PASS_2FA_FAILED));
            assertEquals(200, post(alice, "enable_totp", "{\"code\":\"" + now(secret.group(1)) + "\"}").statusCode());
            // The page is reloaded after enabling, so that it shows the recovery codes and the
            // finish button checked below.
            page = alice.get("/plugins/servlet/authplugin/tfaconfiguration").body();
            HttpResponse<String> file = alice.get("/rest/authpluginresources/1.0/savecodes/get");
            assertTrue(file.headers().firstValue("Content-Disposition").orElse("").contains("recovery-codes.txt"));
            // The download is trimmed and split on CRLF; ten codes are expected, and the first
            // must appear on the page inside a code element.
            String[] codes = file.body().trim().split("\r\n");
            assertEquals(10, codes.length);
            assertTrue(page.contains("<code>" + codes[0] + "</code>") && page.contains("id=\"finish\""));
            assertEquals(200, post(alice, "finish_registration", "{}").statusCode());
            // After finish_registration the configuration page marks TOTP as enabled.
            assertTrue(alice.get("/plugins/servlet/authplugin/tfaconfiguration").body().contains("id=\"totp-enabled\""));
        }
    }

    @Test
    void aStoredTimeStepOfZeroStillAnswersAWrongCode() throws Exception {
        try (TestHost host = new TestHost()) {
            // With a stored time step of zero, the wrong-code answer must still arrive;
            // assertTimeoutPreemptively runs the call in another thread and fails the test after
            // 20 seconds instead of letting it hang.
            host.bean(ConfigurationService.class).setTimeStep("0");
            TestHost.Client alice = host.client().login("alice");
            assertEquals(400, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> post(alice, "enable_totp", "{\"code\":\"000000\"}")).statusCode());
        }
    }

    @Test
    void enrolledUserIsSentToTheLoginPageUntilTheSecondFactorThenToTheTarget() throws Exception {
        try (TestHost host = new TestHost()) {
            enrol(host.client().login("alice"));
            TestHost.Client alice = host.client().login("alice");
            // The first page after a fresh login redirects to authlogin and carries the original
            // target as targetUrl.
            String loginPage = location(alice.get("/"));
            assertTrue(loginPage.contains("/plugins/servlet/authplugin/authlogin?targetUrl="), loginPage);
            // The redirect is absolute, so the base URL is cut off to get a path the client can
            // request.
            String path = loginPage.substring(host.host.baseUrl.length());
            assertTrue(alice.get(path).body().contains("id=\"totp-login\""));
            // This test does not call licensed(), and the login call sent with code 1 is answered
            // 200.
            assertEquals(200, post(alice, "login", "{\"code\":\"1\"}").statusCode());
            // Once the second factor is passed, reopening the login page redirects to the
            // targetUrl, here the root.
            assertEquals(host.host.baseUrl + "/", location(alice.get(path)));
            assertTrue(alice.get("/").body().contains("Logged in as alice"));
        }
    }

    @Test
    void totpLoginBehindTheLicenceCheckRefusesAWrongCodeAndPassesACurrentOne() throws Exception {
        try (TestHost host = new TestHost()) {
            String secret = enrol(host.client().login("alice"));
            licensed(host);
            TestHost.Client alice = host.client().login("alice");
            // A wrong code is refused, and the root page keeps redirecting with 302 until a
            // current code is sent.
            assertEquals(400, post(alice, "login", "{\"code\":\"000000\"}").statusCode());
            assertEquals(302, alice.get("/").statusCode());
            assertEquals(200, post(alice, "login", "{\"code\":\"" + now(secret) + "\"}").statusCode());
            assertEquals(200, alice.get("/").statusCode());
        }
    }

    @Test
    void recoveryCodeLogsInOnce() throws Exception {
        try (TestHost host = new TestHost()) {
            TestHost.Client enrolling = host.client().login("alice");
            enrol(enrolling);
            // The first line of the downloaded recovery codes is used, read in the enrolling
            // client.
            String code = enrolling.get("/rest/authpluginresources/1.0/savecodes/get").body().split("\r\n")[0];
            TestHost.Client alice = host.client().login("alice");
            // The enter_2fa_way parameter switches the login page to the recovery-code form.
            assertTrue(alice.get("/plugins/servlet/authplugin/authlogin?enter_2fa_way=reserve-key-way").body().contains("id=\"reserve-login\""));
            assertEquals(200, post(alice, "reserve_key_login", "{\"code\":\"" + code + "\"}").statusCode());
            assertEquals(200, alice.get("/").statusCode());
            TestHost.Client again = host.client().login("alice");
            // The same code in a new session is refused and the user stays redirected, so a
            // recovery code counts once.
            assertEquals(400, post(again, "reserve_key_login", "{\"code\":\"" + code + "\"}").statusCode());
            assertEquals(302, again.get("/").statusCode());
        }
    }

    @Test
    void rememberedDevicePassesALaterSession() throws Exception {
        try (TestHost host = new TestHost()) {
            // The remember-me feature is turned on first, so the login page offers the rememberMe
            // option.
            host.bean(ConfigurationService.class).setRememberMeFeatureEnable(true);
            String secret = enrol(host.client().login("alice"));
            licensed(host);
            TestHost.Client alice = host.client().login("alice");
            assertTrue(alice.get("/plugins/servlet/authplugin/authlogin").body().contains("id=\"rememberMe\""));
            HttpResponse<String> login = post(alice, "login", "{\"code\":\"" + now(secret) + "\",\"rememberMe\":true}");
            // The successful login must set a cookie whose name starts with remember-.
            assertTrue(login.headers().allValues("Set-Cookie").stream().anyMatch(cookie -> cookie.startsWith("remember-")));
            alice.get("/logout.action");
            // After logging out and in again on the same client, the root page loads without the
            // second factor, and one PASS_2FA_REMEMBER row records it.
            alice.login("alice");
            assertTrue(alice.get("/").body().contains("Logged in as alice"));
            assertEquals(1, logged(host, "alice", LogActionType.PASS_2FA_REMEMBER));
        }
    }

    @Test
    void tooManyWrongCodesLockTheUserOnTheLockedPage() throws Exception {
        try (TestHost host = new TestHost()) {
            host.bean(ConfigurationService.class).setAuthBruteForceEnable(true);
            // With brute-force protection on and two attempts allowed, the second wrong recovery
            // code locks the user.
            host.bean(ConfigurationService.class).setNumberAttempts("2");
            enrol(host.client().login("alice"));
            TestHost.Client alice = host.client().login("alice");
            // The first wrong code does not lock, because the root still redirects to authlogin.
            post(alice, "reserve_key_login", "{\"code\":\"WRONG\"}");
            assertTrue(location(alice.get("/")).contains("/authplugin/authlogin?targetUrl="));
            // The second attempt is sent by hand so that it can carry an X-Forwarded-For address
            // different from the first; the lock still follows, so that address does not keep the
            // two attempts apart.
            alice.http.send(HttpRequest.newBuilder(URI.create(host.host.baseUrl + TOTP + "reserve_key_login?atl_token=" + alice.token()))
                    .header("Content-Type", "application/json").header("X-Forwarded-For", "10.0.0.2")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"code\":\"WRONG\"}")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(host.host.baseUrl + "/plugins/servlet/authplugin/locked", location(alice.get("/")));
            // The locked page states how long the lock lasts.
            assertTrue(alice.get("/plugins/servlet/authplugin/locked").body().contains("locked for 15 minutes"));
        }
    }

    @Test
    void forcedUserIsSentToTheSetupPageExceptInReadOnlyMode() throws Exception {
        try (TestHost host = new TestHost()) {
            // With forceAll, bob, who has no second factor, is redirected to the setup page with a
            // targetUrl.
            host.bean(ConfigurationService.class).setAuthForceType("forceAll");
            TestHost.Client bob = host.client().login("bob");
            assertTrue(location(bob.get("/")).contains("/plugins/servlet/authplugin/tfaconfiguration?targetUrl="));
            assertTrue(bob.get("/plugins/servlet/authplugin/tfaconfiguration").body().contains("requires two-factor"));
            // standin.readOnly is a JVM-wide system property, so it is cleared in finally to keep
            // it from reaching later tests; while it is set, bob reaches the root page with 200.
            System.setProperty("standin.readOnly", "true");
            try {
                assertEquals(200, bob.get("/").statusCode());
            } finally {
                System.clearProperty("standin.readOnly");
            }
        }
    }

    @Test
    void whitelistedAddressPassesWithoutTheSecondFactor() throws Exception {
        try (TestHost host = new TestHost()) {
            enrol(host.client().login("alice"));
            host.bean(ConfigurationService.class).setAuthIPWhitelistEnable(true);
            // A whitelist entry for another network does not exempt alice on its own, so she is
            // still redirected.
            host.bean(IpFilterService.class).add(new IpFilterDTO(false, "elsewhere", "10.9.0.0/16", 0));
            assertEquals(302, host.client().login("alice").get("/").statusCode());
            // Both loopback forms are added because the client may reach the host over IPv4 or
            // IPv6; with either one matching, alice gets the root page without the second factor.
            host.bean(IpFilterService.class).add(new IpFilterDTO(false, "here v4", "127.0.0.1", 0));
            host.bean(IpFilterService.class).add(new IpFilterDTO(false, "here v6", "::1", 0));
            assertTrue(host.client().login("alice").get("/").body().contains("Logged in as alice"));
        }
    }

    @Test
    void disableIsRefusedToNonAdminsWhenHiddenAndEndsTwoFactor() throws Exception {
        try (TestHost host = new TestHost()) {
            // Hiding deactivation removes the disable button, and disable_totp then refuses a
            // non-admin with auth.text.not.permissions.
            host.bean(ConfigurationService.class).setHideDeactivate2fa(true);
            TestHost.Client alice = host.client().login("alice");
            enrol(alice);
            assertTrue(!alice.get("/plugins/servlet/authplugin/tfaconfiguration").body().contains("id=\"disable\""));
            HttpResponse<String> refused = post(alice, "disable_totp", "{}");
            assertEquals(400, refused.statusCode());
            assertTrue(refused.body().contains("auth.text.not.permissions"));
            TestHost.Client admin = host.client().login("admin");
            // The admin enrols too and is then allowed to disable; afterwards the page offers
            // setup again, and a fresh admin login reaches the root page directly.
            enrol(admin);
            assertEquals(200, post(admin, "disable_totp", "{}").statusCode());
            assertTrue(admin.get("/plugins/servlet/authplugin/tfaconfiguration").body().contains("id=\"totp-setup\""));
            assertEquals(200, host.client().login("admin").get("/").statusCode());
        }
    }
}
