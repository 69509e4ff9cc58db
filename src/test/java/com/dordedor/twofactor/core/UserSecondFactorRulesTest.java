/*
 * Checks the rules behind the user's second-factor jobs against a TestHost that each test starts
 * fresh: what a logged-in user who still owes the second factor gets back, how cached two-factor
 * state is keyed, which users each force type selects, how recovery codes are checked and spent,
 * and when a remember-me record is found. Each test opens the host in try-with-resources, so it is
 * closed even when an assertion fails. Service beans are fetched from the host and called
 * directly, while the HTTP steps go through logged-in clients and the helpers of
 * UserSecondFactorTest.
 */
package com.dordedor.twofactor.core;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.model.exceptions.NotFoundException;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.Force2FAService;
import com.dordedor.twofactor.core.services.TotpService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.services.entities.RememberMeService;
import com.dordedor.twofactor.core.services.entities.SecretKeyService;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.net.http.HttpResponse;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the user's second-factor jobs rest on. */
class UserSecondFactorRulesTest {

    @Test
    void filterResultsForAUserWhoOwesTheSecondFactor() throws Exception {
        try (TestHost host = new TestHost()) {
            // Enrolment runs in its own client; the fresh login on the next line starts a new
            // session that has not yet passed the second factor.
            UserSecondFactorTest.enrol(host.client().login("alice"));
            TestHost.Client alice = host.client().login("alice");
            // While the second factor is owed, this content REST call is answered with an empty
            // body, and with the REST restriction still off the other REST path below gets 404.
            assertEquals("", alice.get("/rest/api/content").body());
            assertEquals(404, alice.get("/rest/other/1.0/thing").statusCode());
            // A registration call is not passed through for this session; it is redirected, and
            // the Location must point at the authlogin page.
            assertTrue(UserSecondFactorTest.location(UserSecondFactorTest.post(alice, "finish_registration", "{}")).contains("/authplugin/authlogin"));
            assertEquals(200, alice.get("/plugins/servlet/authplugin/authlogin").statusCode());
            // Once REST endpoints are restricted, the same unknown path no longer gives 404 but
            // answers 200 with an empty body.
            host.bean(ConfigurationService.class).setRestEndpointsRestriction(true);
            HttpResponse<String> restricted = alice.get("/rest/other/1.0/thing");
            assertEquals(200, restricted.statusCode());
            assertEquals("", restricted.body());
        }
    }

    @Test
    void cachedTwoFactorStateIsKeptApartForUserKeysWithTheSameHash() throws Exception {
        try (TestHost host = new TestHost()) {
            Auth2FAService auth = host.bean(Auth2FAService.class);
            // "Aa" and "BB" share a String hash code, since 65*31+97 and 66*31+66 are both 2112.
            // Only "Aa" gets an active record, so "BB" must read as inactive even though the
            // hashes collide.
            auth.add("Aa", "SECRET", true);
            assertTrue(auth.getWrappedEntityByUserKey(new UserKey("Aa")).isActive());
            assertFalse(auth.getWrappedEntityByUserKey(new UserKey("BB")).isActive());
        }
    }

    @Test
    void forceTypesPickTheUsersWithoutTwoFactor() throws Exception {
        try (TestHost host = new TestHost()) {
            ConfigurationService config = host.bean(ConfigurationService.class);
            Force2FAService force = host.bean(Force2FAService.class);
            UserManager users = host.host.plugin.getBean("userManager", UserManager.class);
            var alice = users.getUserProfile("alice");
            var bob = users.getUserProfile("bob");
            // With no force type set, neither user is forced.
            assertFalse(force.isUserInForce(alice) || force.isUserInForce(bob));
            config.setAuthForceType("forceGroups");
            // The assertions that follow depend on alice being in developers and bob not, under
            // each of the three force types.
            config.setAuthForceGroupsList(new String[]{"developers"}, "forceGroups");
            assertTrue(force.isUserInForce(alice) && !force.isUserInForce(bob));
            config.setAuthForceType("forceAllExceptGroups");
            config.setAuthForceAllExceptGroupsList(new String[]{"developers"}, "forceAllExceptGroups");
            assertTrue(!force.isUserInForce(alice) && force.isUserInForce(bob));
            config.setAuthForceType("forceAll");
            assertTrue(force.isUserInForce(alice) && force.isUserInForce(bob));
            // Even under forceAll, a user who has enrolled is no longer picked.
            UserSecondFactorTest.enrol(host.client().login("bob"));
            assertFalse(force.isUserInForce(bob));
        }
    }

    @Test
    void recoveryCodeIsOnlyCheckedInReadOnlyModeAndUsedUpOtherwise() throws Exception {
        try (TestHost host = new TestHost()) {
            SecretKeyService codes = host.bean(SecretKeyService.class);
            UserManager users = host.host.plugin.getBean("userManager", UserManager.class);
            Auth2FA alice = host.bean(TotpService.class).create(users.getUserProfile("alice"));
            Auth2FA bob = host.bean(TotpService.class).create(users.getUserProfile("bob"));
            // The first recovery code of alice's freshly created record is used in every call
            // below.
            String code = codes.getByAuth(alice).get(0).getKey();
            // A code belonging to another user's record is refused.
            assertFalse(codes.reserveSecretPass(bob, code, false));
            // With the flag true the code only matches; the next call with false still accepts it
            // and uses it up, so the call after that is refused.
            assertTrue(codes.reserveSecretPass(alice, code, true));
            assertTrue(codes.reserveSecretPass(alice, code, false));
            assertFalse(codes.reserveSecretPass(alice, code, false));
            // Exactly one code is gone after the spending call, leaving nine.
            assertEquals(9, codes.getByAuth(alice).size());
        }
    }

    @Test
    void rememberMeRecordCountsOnlyWithItsHashBeforeItExpires() throws Exception {
        try (TestHost host = new TestHost()) {
            RememberMeService rememberMe = host.bean(RememberMeService.class);
            // One record expires a minute from now and one expired a second ago, both for alice.
            String live = rememberMe.add(new Date(System.currentTimeMillis() + 60000), "alice").getHash();
            String expired = rememberMe.add(new Date(System.currentTimeMillis() - 1000), "alice").getHash();
            assertEquals(live, rememberMe.getByUserKey("alice", live).getHash());
            // An expired record is not found even with its correct hash, and a live hash under
            // another user key is not found either.
            assertThrows(NotFoundException.class, () -> rememberMe.getByUserKey("alice", expired));
            assertThrows(NotFoundException.class, () -> rememberMe.getByUserKey("bob", live));
        }
    }
}
