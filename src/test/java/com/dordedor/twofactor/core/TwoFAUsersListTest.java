/*
 * Lists two-factor users through the admin REST call and directly through TwoFAUsersDao, checking
 * paging, state filters and search. A users properties file is written before the host starts, and
 * the property is cleared right after, so only this host reads it. The host is shared by both
 * tests, licensed, and has exactly one enrolled user, user005.
 */
package com.dordedor.twofactor.core;

import com.dordedor.twofactor.core.dao.TwoFAUsersDao;
import com.dordedor.twofactor.core.dtolayer.dtos.CommonTwoFANextPageDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.PersonDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAPage;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAPageRequest;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static com.dordedor.twofactor.core.AdminJobsTest.JSON;
import static com.dordedor.twofactor.core.AdminJobsTest.names;
import static com.dordedor.twofactor.core.AdminJobsTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 2FA users list over a host with 133 users (more than one pager page of 100). */
class TwoFAUsersListTest {
    /**
     * Three named users come first, then user000 to user129; the full listing must return them in
     * this same order.
     */
    static final List<String> USERS = Stream.concat(Stream.of("admin", "alice", "bob"),
            IntStream.range(0, 130).mapToObj(i -> String.format("user%03d", i))).collect(Collectors.toList());
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        Path file = Files.createTempFile("users", ".properties");
        // Each line maps a name to bar-separated fields. Only admin joins the administrators
        // group, and numbered users get a different mail domain from the named ones, which the
        // email search below relies on.
        Files.write(file, USERS.stream().map(name -> name + "=" + name + "|" + name + (name.startsWith("user") ? "@corp.test" : "@example.com")
                + "|" + name + "|" + (name.equals("admin") ? "confluence-administrators" : "confluence-users")).collect(Collectors.toList()));
        System.setProperty("standin.users", file.toString());
        // The property is cleared in finally, so a failed start does not leave it set for later
        // hosts.
        try {
            host = new TestHost();
        } finally {
            System.clearProperty("standin.users");
        }
        AdminJobsTest.licensed(host);
        AdminJobsTest.enrol(host, "user005");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    static JsonNode users(TestHost.Client admin, String request) throws Exception {
        return JSON.readTree(post(admin, "tfausers/getUsers", request).body());
    }

    @Test
    void j20ListsUsersByStateAndSearchAPageAtATime() throws Exception {
        TestHost.Client admin = host.client().login("admin");
        assertTrue(admin.get(AdminJobsTest.ADMIN + "tfausers").body().contains("value=\"USER_EMAIL\""));
        List<String> seen = new ArrayList<>();
        // The first request sends a JSON null as the next-page info. Each later one returns the
        // platformBasedPageInfo node verbatim, and the loop ends when a page lacks it.
        String next = "null";
        int pages = 0;
        do {
            JsonNode page = users(admin, "{\"userState\":\"SHOW_ALL\",\"platformBasedNextPageInfo\":" + next + "}");
            seen.addAll(names(page.get("result"), "username"));
            next = page.has("platformBasedPageInfo") ? page.get("platformBasedPageInfo").toString() : null;
            pages++;
        } while (next != null);
        // All 133 users come back once each and in order, over 6 pages.
        assertEquals(USERS, seen);
        assertEquals(6, pages);
        // Only user005 is active; the inactive view returns 49 entries and none of them is
        // user005.
        assertEquals(List.of("user005"), names(users(admin, "{\"userState\":\"ONLY_ACTIVE\"}").get("result"), "username"));
        JsonNode inactive = users(admin, "{\"userState\":\"ONLY_INACTIVE\"}").get("result");
        assertEquals(49, inactive.size());
        assertTrue(!names(inactive, "username").contains("user005"));
        // A USER_NAME search for the numbered prefix returns the ten users user010 to user019, and
        // an email search for the named users' domain returns only those three.
        assertEquals(IntStream.range(10, 20).mapToObj(i -> "user0" + i).collect(Collectors.toList()),
                names(users(admin, "{\"searchValue\":\"user01\",\"searchBy\":\"USER_NAME\",\"userState\":\"SHOW_ALL\"}").get("result"), "username"));
        assertEquals(List.of("admin", "alice", "bob"),
                names(users(admin, "{\"searchValue\":\"example.com\",\"searchBy\":\"USER_EMAIL\",\"userState\":\"SHOW_ALL\"}").get("result"), "username"));
    }

    @Test
    void daoFillsAPageFromAsManyUserPagesAsItNeeds() {
        TwoFAUsersDao dao = host.bean(TwoFAUsersDao.class);
        // User page 1 at size 5 covers user002 to user006, leaving four once user005 is dropped,
        // so the DAO reads page 2, user007 to user011, in full. That gives nine users, more than
        // the size, and 3 as the next page to read.
        TwoFAPage<PersonDTO> inactive = dao.findInactiveUsers(TwoFAPageRequest.of(new CommonTwoFANextPageDTO(1), 5));
        assertEquals(List.of("user002", "user003", "user004", "user006", "user007", "user008", "user009", "user010", "user011"),
                inactive.stream().map(PersonDTO::getUsername).collect(Collectors.toList()));
        assertEquals(3, ((CommonTwoFANextPageDTO) inactive.getPlatformBasedPageInfo()).getPage());
    }
}
