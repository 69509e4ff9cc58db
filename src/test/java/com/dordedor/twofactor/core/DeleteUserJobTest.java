/*
 * Checks that removing a user through the admin confirm action also drops that user's two-factor
 * record. It reads the record by user key through hasTwoFactor, and checks that requests without
 * the session token, or for the admin's own account, leave the record in place.
 */
package com.dordedor.twofactor.core;

import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.atlassian.sal.api.user.UserManager;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeleteUserJobTest {
    /**
     * Callers append the target username and, when the removal should take effect, an atl_token
     * parameter.
     */
    static final String DELETE = "/admin/users/removeuser-confirm.action?username=";

    private static boolean hasTwoFactor(TestHost host, String username) {
        return host.bean(Auth2FAService.class).getByUserKey(host.bean(UserManager.class).getUserProfile(username).getUserKey()) != null;
    }

    @Test
    void deletingAUserResetsThatUsersTwoFactor() throws Exception {
        try (TestHost host = new TestHost()) {
            UserSecondFactorTest.enrol(host.client().login("alice"));
            TestHost.Client admin = host.client().login("admin");
            // The request carries the admin session's own token; the page text confirms the
            // removal before the record is checked.
            HttpResponse<String> deleted = admin.get(DELETE + "alice&atl_token=" + admin.token());
            assertEquals(200, deleted.statusCode());
            assertTrue(deleted.body().contains("User alice removed."));
            assertFalse(hasTwoFactor(host, "alice"));
        }
    }

    @Test
    void noResetWithoutAValidTokenNorOfTheAdminsOwnName() throws Exception {
        try (TestHost host = new TestHost()) {
            UserSecondFactorTest.enrol(host.client().login("alice"));
            TestHost.Client admin = host.client().login("admin");
            UserSecondFactorTest.enrol(admin);
            // Without a token, or with one that is not the session's, the page still answers 200,
            // so only the surviving record shows that no reset took place.
            assertEquals(200, admin.get(DELETE + "alice").statusCode());
            assertEquals(200, admin.get(DELETE + "alice&atl_token=0000").statusCode());
            assertTrue(hasTwoFactor(host, "alice"));
            // Even with a valid token, naming the admin's own account leaves its two-factor record
            // in place.
            assertEquals(200, admin.get(DELETE + "admin&atl_token=" + admin.token()).statusCode());
            assertTrue(hasTwoFactor(host, "admin"));
        }
    }
}
