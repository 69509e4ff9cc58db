/*
 * End-to-end checks of the administrator features against a running TestHost. They cover licence
 * gating of admin pages and REST calls, saving, validating and resetting the global configuration,
 * the IP whitelist, the audit log with its exports, and user 2FA resets. Each test starts its own
 * host in try-with-resources, and every test except the licence one first swaps in licensed
 * validators by reflection. Requests go through logged-in TestHost.Client sessions; post adds the
 * client's atl_token to every REST call, and the helpers turn JSON replies into lists of names.
 */
package com.dordedor.twofactor.core;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionDTO;
import com.dordedor.twofactor.core.services.PluginInfoService;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.services.export.impl.XlsExportService;
import com.dordedor.twofactor.core.services.servlets.impl.ServletServiceImpl;
import com.dordedor.twofactor.core.validation.AdminPermittedValidation;
import com.dordedor.twofactor.core.validation.TrustedUserValidation;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.dordedor.twofactor.core.dtolayer.converter.LogActionDTOConverter;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.model.entities.LogAction;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import net.java.ao.Query;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdminJobsTest {
    /**
     * Base path for REST calls and base path for admin pages; every URL in these tests is built
     * from one of the two.
     */
    static final String REST = "/rest/authpluginresources/1.0/", ADMIN = "/plugins/servlet/authplugin/admin/";
    /**
     * Text shown both on the licence page and in the bodies of refused REST calls.
     */
    static final String LICENCE = "has no valid licence";
    static final ObjectMapper JSON = new ObjectMapper();

    /** Test double: hands the running admin checks and pages a licence validator / PluginInfoService that report licensed. */
    static void licensed(TestHost host) throws Exception {
        // Each licence check returns a fresh ValidationResult.init result with nothing added. The
        // replaced fields keep their new values for the host's lifetime, so this must run before
        // any request whose licence state matters.
        Validator<Option<PluginLicense>> valid = license -> ValidationResult.init(host.bean(I18nResolver.class));
        set(host.bean(AdminPermittedValidation.class), "pluginLicenseValidator", valid);
        set(host.bean(TrustedUserValidation.class), "pluginLicenseValidator", valid);
        set(host.bean(ServletServiceImpl.class), "pluginInfoService", licensedInfo(host));
    }

    /** Test double: the running PluginInfoService, but reporting licensed. */
    static Object licensedInfo(TestHost host) {
        PluginInfoService real = host.bean(PluginInfoService.class);
        // isPluginLicensed always answers true, and every other call is forwarded to the real bean
        // with the same arguments.
        return Proxy.newProxyInstance(PluginInfoService.class.getClassLoader(), new Class<?>[]{PluginInfoService.class},
                (proxy, method, args) -> method.getName().equals("isPluginLicensed") ? Boolean.TRUE : method.invoke(real, args));
    }

    static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there rather than inherited; setAccessible lets private fields be replaced.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Enrols the user in TOTP through the user's REST calls. */
    static TestHost.Client enrol(TestHost host, String user) throws Exception {
        // Logs in first, then reuses UserSecondFactorTest's enrolment steps on that session.
        TestHost.Client client = host.client().login(user);
        UserSecondFactorTest.enrol(client);
        return client;
    }

    static HttpResponse<String> post(TestHost.Client client, String path, String json) throws Exception {
        // Chooses & or ? depending on whether the path already has a query, so
        // authlogger/export?type=CSV becomes authlogger/export?type=CSV&atl_token=... .
        return client.postJson(REST + path + (path.contains("?") ? "&" : "?") + "atl_token=" + client.token(), json);
    }

    static List<String> names(JsonNode list, String field) {
        List<String> names = new ArrayList<>();
        // Reads the named field of each element as text; an element without that field throws
        // NullPointerException.
        list.forEach(item -> names.add(item.get(field).asText()));
        return names;
    }

    @Test
    void unlicensedAdminPagesShowTheLicencePageAndRestAnswers400() throws Exception {
        try (TestHost host = new TestHost()) {
            TestHost.Client admin = host.client().login("admin");
            // While the plugin is unlicensed, every admin page renders the licence message.
            for (String page : List.of("config", "logger", "usermanager", "tfausers")) {
                assertTrue(admin.get(ADMIN + page).body().contains(LICENCE), page);
            }
            // Every admin REST endpoint refuses with 400 and the same message, even when the JSON
            // body is empty.
            for (String path : List.of("tfaservices/save_admin_config", "tfaservices/reset", "ipfilterconfig/add", "authlogger/1",
                    "tfaservices/find_users_by_query", "totp_resources/bulk_reset_2fa")) {
                HttpResponse<String> response = post(admin, path, "{}");
                assertEquals(400, response.statusCode(), path);
                assertTrue(response.body().contains(LICENCE), path);
            }
            // A non-admin user is redirected from the config page with 302 rather than shown the
            // licence text.
            assertEquals(302, host.client().login("alice").get(ADMIN + "config").statusCode());
        }
    }

    static final String VALID_CONFIG = "{\"authLabel\":\"Corp\",\"authKeySize\":\"24\",\"authTimeStep\":\"30\",\"authForceType\":\"forceNone\","
            + "\"authPermissionType\":\"permissionNone\",\"permissionLimitationType\":\"permissionLimitationNone\",\"whitelistUrls\":\"\","
            + "\"authU2FEnable\":\"on\",\"authBruteForceEnable\":\"on\",\"numberAttempts\":\"2\",\"lockoutPeriod\":\"5\",\"webAuthnAuthenticatorType\":\"PLATFORM\","
            + "\"whitelistNameSetting\":[\"office\"],\"whitelistIpSetting\":[\"10.1.0.0/16\"],\"whitelistIpConfig\":[false]}";

    @Test
    void j16ConfigurationSavesValidatesAndResets() throws Exception {
        try (TestHost host = new TestHost()) {
            licensed(host);
            TestHost.Client admin = host.client().login("admin"), alice = host.client().login("alice");
            String page = admin.get(ADMIN + "config").body();
            // Defaults before any save: label Wiki and key size 16.
            assertTrue(page.contains("name=\"authLabel\" value=\"Wiki\"") && page.contains("name=\"authKeySize\" value=\"16\""));
            // Variant with a group limitation, a label containing & and quotes, and whitelist URLs
            // containing & and a closing textarea tag, so the page's escaping can be checked.
            String limited = VALID_CONFIG.replace("\"permissionLimitationNone\"", "\"permissionLimitationGroups\",\"limitationGroupsList\":[\"testers\"]")
                    .replace("\"Corp\"", "\"R&D \\\"Corp\\\"\"").replace("\"whitelistUrls\":\"\"", "\"whitelistUrls\":\"/x?a=1&copy=2</textarea>\"");
            assertEquals(200, post(admin, "tfaservices/save_admin_config", limited).statusCode());
            page = admin.get(ADMIN + "config").body();
            // Saved values appear HTML-escaped in attributes and in the textarea, and the
            // whitelist row is rendered as a script call ending with the local flag false.
            assertTrue(page.contains("value=\"R&amp;D &quot;Corp&quot;\"") && page.contains(">/x?a=1&amp;copy=2&lt;/textarea></textarea>") && page.contains(", \"10.1.0.0/16\", false);") && page.contains("value=\"PLATFORM\" selected")
                    && page.contains("name=\"limitationGroupsList\" data-list value=\"testers\""), page);
            // A TOTP secret fetched for alice now has 24 characters, following the saved key size.
            assertEquals(24, JSON.readTree(alice.get(REST + "totp_resources/get_totp").body()).get("secretKey").asText().length());

            // Four invalid changes in one request: a two-letter label, key size 0, an IP octet of
            // 300, and forced groups with no group list.
            HttpResponse<String> refused = post(admin, "tfaservices/save_admin_config", VALID_CONFIG.replace("\"Corp\"", "\"ab\"")
                    .replace("\"24\"", "\"0\"").replace("10.1.0.0/16", "10.1.0.300").replace("forceNone", "forceGroups"));
            assertEquals(400, refused.statusCode());
            // One error per problem comes back, with its errorCode, in this order; the stored
            // configuration keeps the earlier label.
            assertEquals(List.of("auth.text.error-admin-config-label", "auth.text.error-admin-config-keysize",
                    "auth.text.error-admin-config-zero-groups", "auth.text.whitelist-ip-error"), names(JSON.readTree(refused.body()), "errorCode"));
            assertTrue(refused.body().contains("The label must have at least 3 characters."));
            assertTrue(admin.get(ADMIN + "config").body().contains("value=\"R&amp;D &quot;Corp&quot;\""));

            // Reset restores the defaults: label Wiki, no whitelist entry, no PLATFORM choice and
            // an empty group list.
            assertEquals(200, post(admin, "tfaservices/reset", "{}").statusCode());
            page = admin.get(ADMIN + "config").body();
            assertTrue(page.contains("value=\"Wiki\"") && !page.contains("10.1.0.0/16") && !page.contains("value=\"PLATFORM\" selected")
                    && page.contains("name=\"limitationGroupsList\" data-list value=\"\""));
            // After the reset alice can still start a WebAuthn registration and receives a
            // challenge.
            HttpResponse<String> registration = post(alice, "webauth_resources/init_registration", "{\"name\":\"key\"}");
            assertEquals(200, registration.statusCode(), registration.body());
            assertTrue(registration.body().contains("challenge"));
        }
    }

    @Test
    void j17IpWhitelistEntriesAreAddedRefusedAndDeleted() throws Exception {
        try (TestHost host = new TestHost()) {
            licensed(host);
            TestHost.Client admin = host.client().login("admin");
            // The name contains a non-ASCII letter, quotes and markup, so escaping is exercised in
            // both the JSON reply and the page.
            String name = "B\u00fcro \"HQ\" <b>x</b>";
            HttpResponse<String> added = post(admin, "ipfilterconfig/add", JSON.writeValueAsString(Map.of("ipName", name, "ipConfig", "192.168.5.0/24", "local", false)));
            assertEquals(200, added.statusCode());
            JsonNode entry = JSON.readTree(added.body());
            int id = entry.get("id").asInt();
            // The returned ipName is wrapped in quotes and parsed as a JSON string literal, the
            // way the page's addIp consumes it.
            assertEquals(name, JSON.readTree("\"" + entry.get("ipName").asText() + "\"").asText(), "as the page's addIp reads it");
            // An address with an octet of 300 is refused with 400.
            HttpResponse<String> refused = post(admin, "ipfilterconfig/add", "{\"ipName\":\"bad\",\"ipConfig\":\"300.1.1.1\"}");
            assertEquals(400, refused.statusCode());
            assertTrue(refused.body().contains("The IP address or range is not valid."));
            // Three rounds: each loads the page and finds the entry's row, and the first two then
            // save the whole configuration with that entry, so the name must survive repeated
            // saves without being escaped twice.
            for (int save = 0; save < 3; save++) {
                String page = admin.get(ADMIN + "config").body();
                assertFalse(page.contains("300.1.1.1") || page.contains("<b>x</b>"), page);
                // The regex captures the row id and the name as a JSON string literal; because the
                // id is re-read every round, a save that renumbers the entry still works.
                Matcher row = Pattern.compile("addRow\\((\\d+), (\".*\"), \"192.168.5.0/24\", false\\);").matcher(page);
                assertTrue(row.find(), page);
                assertEquals(name, JSON.readTree(row.group(2)).asText(), "as the page's script reads the row");
                id = Integer.parseInt(row.group(1));
                if (save < 2) {
                    // Replaces the whitelist part of VALID_CONFIG with this entry's id, name and
                    // range.
                    assertEquals(200, post(admin, "tfaservices/save_admin_config", VALID_CONFIG.replace("\"whitelistNameSetting\":[\"office\"],\"whitelistIpSetting\":[\"10.1.0.0/16\"]",
                            "\"whitelistId\":[\"" + id + "\"],\"whitelistNameSetting\":" + JSON.writeValueAsString(List.of(name)) + ",\"whitelistIpSetting\":[\"192.168.5.0/24\"]")).statusCode());
                }
            }
            // Deletes by the last id seen, after which the range no longer appears on the page.
            assertEquals(200, post(admin, "ipfilterconfig/delete", "{\"id\":" + id + "}").statusCode());
            assertFalse(admin.get(ADMIN + "config").body().contains("192.168.5.0/24"));
        }
    }

    @Test
    void j18AuditLogListsFiltersDeletesAndExports() throws Exception {
        try (TestHost host = new TestHost()) {
            licensed(host);
            TestHost.Client admin = host.client().login("admin"), alice = host.client().login("alice");
            assertTrue(admin.get(ADMIN + "logger").body().contains("authlogger/"));
            // A wrong TOTP code from alice is rejected, which also writes a log entry.
            assertEquals(400, post(alice, "totp_resources/enable_totp", "{\"code\":\"000000\"}").statusCode());
            JsonNode page = firstLogPage(admin);
            // So far the log holds only alice's failure.
            assertEquals(List.of("alice"), names(page.get("entities"), "username"));
            assertEquals("Second factor failed", page.get("entities").get(0).get("action").asText());
            // Twelve REVOKE entries added through the service bring the total to 13; page 2 then
            // holds one entry, which implies 12 entries per page.
            for (int i = 0; i < 12; i++) {
                host.bean(LoggerActionService.class).add("bob", LogActionType.REVOKE, "10.0.0.9");
            }
            page = JSON.readTree(post(admin, "authlogger/2", "{\"page\":2}").body());
            assertEquals(2, page.get("pageCount").asInt());
            assertEquals(1, page.get("entities").size());
            // Filtering on user, action, IP and start date selects exactly the twelve bob entries.
            String bobOnly = "{\"page\":1,\"username\":\"bob\",\"action\":\"REVOKE\",\"userIp\":\"10.0.0.9\",\"startDate\":\"2000-01-01\"}";
            assertEquals(12, JSON.readTree(post(admin, "authlogger/1", bobOnly).body()).get("entities").size());

            // The CSV export filtered to alice starts with the English header row followed by her
            // row, and the attachment name ends in .csv.
            HttpResponse<String> csv = admin.get(REST + "authlogger/export?type=CSV&username=alice");
            assertTrue(csv.body().startsWith("User name,Date,Action,IP address\r\nalice,"), csv.body());
            assertTrue(csv.headers().firstValue("Content-Disposition").orElse("").endsWith(".csv\""));
            for (String type : List.of("XLS", "XLSX")) {
                // Binary exports are fetched as raw bytes through the client's HttpClient, so the
                // workbook parsers receive unaltered data.
                ByteArrayInputStream bytes = new ByteArrayInputStream(admin.http.send(HttpRequest.newBuilder(URI.create(host.host.baseUrl + REST
                        + "authlogger/export?type=" + type)).build(), HttpResponse.BodyHandlers.ofByteArray()).body());
                try (Workbook book = type.equals("XLS") ? new HSSFWorkbook(bytes) : new XSSFWorkbook(bytes)) {
                    assertEquals("User name", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
                    // getLastRowNum is zero-based: the header at row 0 plus 13 entries gives 13.
                    assertEquals(13, book.getSheetAt(0).getLastRowNum());
                }
            }

            XlsExportService xls = host.bean(XlsExportService.class);
            // One-element array that lets the anonymous list store the nested export's result.
            ByteArrayOutputStream[] meanwhile = new ByteArrayOutputStream[1];
            // The overridden subList runs a nested generateZip for bob while alice's export is in
            // progress, and each archive must still hold only its own user.
            List<LogActionDTO> alices = new ArrayList<>(List.of(new LogActionDTO("alice", "2024-01-01", "REVOKE", "10.0.0.1", null))) {
                @Override
                public List<LogActionDTO> subList(int from, int to) {
                    // another admin's zip export runs while this one is writing its archive
                    meanwhile[0] = xls.generateZip(List.of(new LogActionDTO("bob", "2024-01-01", "REVOKE", "10.0.0.9", null)));
                    return super.subList(from, to);
                }
            };
            assertEquals("alice", firstUser(xls.generateZip(alices)));
            assertEquals("bob", firstUser(meanwhile[0]));

            // A reset entry's admin name is set to markup and saved directly, so the log page must
            // show it escaped.
            host.bean(LoggerActionService.class).add("bob", LogActionType.RESET_BY_ADMIN, "10.0.0.9");
            LogAction reset = host.bean(LoggerActionService.class).getByQuery(Query.select().where("ACTIONTYPE = ?", "RESET_BY_ADMIN")).get(0);
            reset.setAdminUsername("<b>boss</b>");
            reset.save();
            assertTrue(post(admin, "authlogger/1", "{\"page\":1,\"action\":\"RESET_BY_ADMIN\"}").body().contains("Reset by administrator: &lt;b&gt;boss&lt;/b&gt;"));

            LogActionDTOConverter converter = host.bean(LogActionDTOConverter.class);
            List<LogAction> entries = host.bean(LoggerActionService.class).getByQuery(Query.select().limit(2));
            // One entry's date is set to the epoch so the two expected dates differ. Then 100000
            // parallel conversions must each reproduce the date of their own entry, which checks
            // the converter's date formatting under concurrency.
            entries.get(0).setDate(new Date(0));
            List<String> dates = List.of(converter.doForward(entries.get(0)).getDate(), converter.doForward(entries.get(1)).getDate());
            assertTrue(IntStream.range(0, 100000).parallel().allMatch(i -> converter.doForward(entries.get(i % 2)).getDate().equals(dates.get(i % 2))));

            // After the ONE_DAY deletion two pages remain; an unknown period is refused with 400,
            // and ALL empties the log.
            assertEquals(200, post(admin, "authlogger/delete", "{\"loggerDate\":\"ONE_DAY\"}").statusCode());
            assertEquals(2, firstLogPage(admin).get("pageCount").asInt());
            assertEquals(400, post(admin, "authlogger/delete", "{\"loggerDate\":\"YESTERDAY\"}").statusCode());
            assertEquals(200, post(admin, "authlogger/delete", "{\"loggerDate\":\"ALL\"}").statusCode());
            assertEquals(0, firstLogPage(admin).get("entities").size());
        }
    }

    static String firstUser(ByteArrayOutputStream zip) throws Exception {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        // Returns the first data cell, row 1 column 0, of the archive's first XLS, or "no entry"
        // when the archive is empty.
        return in.getNextEntry() == null ? "no entry" : new HSSFWorkbook(in).getSheetAt(0).getRow(1).getCell(0).getStringCellValue();
    }

    static JsonNode firstLogPage(TestHost.Client admin) throws Exception {
        return JSON.readTree(post(admin, "authlogger/1", "{\"page\":1}").body());
    }

    static List<String> active(TestHost.Client admin) throws Exception {
        // Usernames of the users listed as currently active in 2FA.
        return names(JSON.readTree(post(admin, "tfausers/getUsers", "{\"userState\":\"ONLY_ACTIVE\"}").body()).get("result"), "username");
    }

    static int bulk(TestHost.Client admin, String json) throws Exception {
        // Returns only the status code of a bulk reset request.
        return post(admin, "totp_resources/bulk_reset_2fa", json).statusCode();
    }

    @Test
    void j19UserManagementFindsResetsAndBulkResets() throws Exception {
        try (TestHost host = new TestHost()) {
            licensed(host);
            TestHost.Client admin = host.client().login("admin");
            // The user manager page references the bulk reset endpoint.
            assertTrue(admin.get(ADMIN + "usermanager").body().contains("bulk_reset_2fa"));
            // A username fragment and a group fragment each return exactly one match.
            assertEquals(List.of("alice"), names(JSON.readTree(post(admin, "tfaservices/find_users_by_query", "{\"username\":\"ali\"}").body()), "username"));
            assertEquals(List.of("developers"), names(JSON.readTree(post(admin, "tfaservices/find_groups", "{\"name\":\"dev\"}").body()), "name"));

            TestHost.Client alice = enrol(host, "alice");
            enrol(host, "bob");
            // The admin resets alice, leaving only bob active, and the log names the admin as the
            // one who reset her.
            assertEquals(200, post(admin, "totp_resources/reset_user_2fa", "{\"username\":\"alice\"}").statusCode());
            assertEquals(List.of("bob"), active(admin));
            assertTrue(post(admin, "authlogger/1", "{\"page\":1}").body().contains("Reset by administrator: admin"));

            enrol(host, "alice");
            // A group reset with no groups is refused. resetGroups with testers resets bob,
            // restAllExceptGroups with testers resets alice, and resetAll leaves no one active.
            assertEquals(400, bulk(admin, "{\"type\":\"resetGroups\"}"));
            assertEquals(200, bulk(admin, "{\"type\":\"resetGroups\",\"groups\":[\"testers\"]}"));
            assertEquals(List.of("alice"), active(admin));
            enrol(host, "bob");
            assertEquals(200, bulk(admin, "{\"type\":\"restAllExceptGroups\",\"expectGroups\":[\"testers\"]}"));
            assertEquals(List.of("bob"), active(admin));
            assertEquals(200, bulk(admin, "{\"type\":\"resetAll\"}"));
            assertEquals(List.of(), active(admin));

            alice = enrol(host, "alice");
            TestHost.Client bob = enrol(host, "bob");
            // Grants group-based permission to developers; bob then cannot reset alice, but alice
            // can reset bob.
            String trustDevelopers = VALID_CONFIG.replace("permissionNone", "permissionGroups").replace("\"authLabel\"", "\"authPermissionGroupsList\":[\"developers\"],\"authLabel\"");
            assertEquals(200, post(admin, "tfaservices/save_admin_config", trustDevelopers).statusCode());
            assertEquals(400, post(bob, "totp_resources/reset_user_2fa", "{\"username\":\"alice\"}").statusCode());
            assertEquals(200, post(alice, "totp_resources/reset_user_2fa", "{\"username\":\"bob\"}").statusCode());
            assertEquals(List.of("alice"), active(admin));
        }
    }
}
