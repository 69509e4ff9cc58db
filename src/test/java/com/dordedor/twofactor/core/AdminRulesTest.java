/*
 * Checks the admin rules of the two-factor code: config and bulk-reset validation, log export
 * naming and formats, logger paging and filtering, and who counts as trusted. Each config case
 * starts from AdminJobsTest.VALID_CONFIG and changes fields through a lambda. It then compares the
 * error codes, which are the raw message keys because KEYS returns every key unchanged. The export
 * case builds its services directly. The logger and permission cases take beans from a TestHost
 * whose state lasts only for its try block.
 */
package com.dordedor.twofactor.core;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.dordedor.twofactor.core.dtolayer.dtos.BulkResetDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.ConfigDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionFilterDTO;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.LoggerService;
import com.dordedor.twofactor.core.services.PermissionService;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.services.export.ExportService;
import com.dordedor.twofactor.core.services.export.impl.CsvExportService;
import com.dordedor.twofactor.core.services.export.impl.XlsExportService;
import com.dordedor.twofactor.core.services.export.impl.XlsxExportService;
import com.dordedor.twofactor.core.validation.AdminConfigValidation;
import com.dordedor.twofactor.core.validation.BulkResetValidation;
import com.dordedor.twofactor.core.validation.WhitelistValidation;
import com.dordedor.twofactor.core.validation.core.ValidationError;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdminRulesTest {
    /**
     * Because every key comes back as itself, the assertions compare message keys rather than
     * translated text, and the CSV header and file names below show the keys verbatim for the same
     * reason.
     */
    static final I18nResolver KEYS = key -> key;

    /**
     * A fresh config is built from the template on every call, so one case's change never carries
     * into the next. The codes come back in the order the validator reports them, and an untouched
     * config yields an empty list.
     */
    static List<String> configErrors(Consumer<ConfigDTO> change) throws Exception {
        ConfigDTO config = ConfigDTO.buildConfigDTO(AdminJobsTest.VALID_CONFIG);
        change.accept(config);
        return new AdminConfigValidation(KEYS, new WhitelistValidation(KEYS)).validate(config).getErrors().stream()
                .map(ValidationError::getErrorCode).collect(Collectors.toList());
    }

    /**
     * Expects exactly one error whose code is the shared prefix plus the given suffix, so a change
     * that also trips a second rule fails the check.
     */
    static void rule(String message, Consumer<ConfigDTO> change) throws Exception {
        assertEquals(List.of("auth.text.error-admin-config-" + message), configErrors(change));
    }

    @Test
    void adminConfigValidationGivesEachRuleItsMessage() throws Exception {
        // The template must pass on its own, otherwise every single-rule case below would see
        // extra errors.
        assertEquals(List.of(), configErrors(config -> { }));
        // The label has two codes: a two-character label gives the plain code, while a
        // 255-character label gives the size code.
        rule("label", config -> config.setAuthLabel("ab"));
        rule("label-wrong-size", config -> config.setAuthLabel("x".repeat(255)));
        // Key size follows the same split: a numeric value of 255 is out of range, while a
        // non-number gets the plain code.
        rule("keysize-wrong-size", config -> config.setAuthKeySize("255"));
        rule("keysize", config -> config.setAuthKeySize("many"));
        // A time step of 3601 is out of range, but -1 gets the plain timestep code, so a negative
        // value is not reported as a size error.
        rule("timestep-wrong-size", config -> config.setAuthTimeStep("3601"));
        rule("timestep", config -> config.setAuthTimeStep("-1"));
        // While remember-me is off, an unparsable expiry passes; the expiry rule fires only once
        // remember-me is switched on, as the next case shows with zero hours.
        assertEquals(List.of(), configErrors(config -> config.setRememberMeExpireHours("x")));
        rule("expire-remember-me", config -> { config.setAuthRememberMeEnable("on"); config.setRememberMeExpireHours("0"); });
        // A group-based force type with no groups chosen is rejected, and the include and except
        // variants each have their own code.
        rule("zero-groups", config -> config.setAuthForceType("forceGroups"));
        rule("except-zero-groups", config -> config.setAuthForceType("forceAllExceptGroups"));
        // Both brute-force problems are reported in one pass, attempts before lockout period, so
        // this validator collects every error rather than stopping at the first.
        assertEquals(List.of("auth.text.error-admin-config-number-of-attempts", "auth.text.error-admin-config-lockout-period"), configErrors(config -> { config.setNumberAttempts("0"); config.setLockoutPeriod("x"); }));
        // With brute-force protection set to null, the attempt count is not checked at all, so
        // zero passes.
        assertEquals(List.of(), configErrors(config -> { config.setAuthBruteForceEnable(null); config.setNumberAttempts("0"); }));
        // Whitelist entries go through WhitelistValidation, whose code lacks the admin-config
        // prefix; a single octet above 255 is enough to fail.
        assertEquals(List.of("auth.text.whitelist-ip-error"), configErrors(config -> config.setWhitelistIpSetting(new String[]{"10.0.0.256"})));
        // Each permission or limitation type that names users or groups needs a non-empty list of
        // the matching kind, and each gets its own code.
        rule("zero-permission-groups", config -> config.setAuthPermissionType("permissionGroups"));
        rule("except-zero-permission-users", config -> config.setAuthPermissionType("permissionUsers"));
        rule("zero-limitation-groups", config -> config.setPermissionLimitationType("permissionLimitationGroups"));
        rule("except-zero-limitation-users", config -> config.setPermissionLimitationType("permissionLimitationUsers"));
    }

    @Test
    void bulkResetValidationStopsAtTheFirstProblem() {
        // Only the first error is read here, and each DTO is built with exactly one problem, so
        // the order of the checks does not affect the result.
        BulkResetValidation validation = new BulkResetValidation(KEYS);
        // none is an empty array, while the third case passes null, so the validator must treat
        // both forms as no groups.
        String[] none = new String[0], testers = {"testers"};
        // A type that is a single space already gives the empty-field code.
        assertEquals("auth.text.bulk-reset-empty-field", validation.validate(new BulkResetDTO(" ", testers, testers)).getErrors().get(0).getErrorCode());
        assertEquals("auth.text.error-bulk-reset-zero-groups", validation.validate(new BulkResetDTO("resetGroups", none, testers)).getErrors().get(0).getErrorCode());
        assertEquals("auth.text.error-bulk-reset-except-zero-groups", validation.validate(new BulkResetDTO("restAllExceptGroups", testers, null)).getErrors().get(0).getErrorCode());
        // resetAll needs no lists, so nulls pass; resetGroups with groups passes even though its
        // except list is null.
        assertFalse(validation.validate(new BulkResetDTO("resetAll", null, null)).hasErrors());
        assertFalse(validation.validate(new BulkResetDTO("resetGroups", testers, null)).hasErrors());
    }

    @Test
    void exportServiceNamesFilesByFilterAndTypeAndWritesEachFormat() throws Exception {
        // Both spreadsheet writers get the JVM default time zone through a supplier; the CSV
        // writer takes only the resolver.
        ExportService export = new ExportService(KEYS, new CsvExportService(KEYS), new XlsExportService(KEYS, TimeZone::getDefault),
                new XlsxExportService(KEYS, TimeZone::getDefault));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Both filter dates are parsed at local midnight, which is why the expected name carries a
        // zero time for each.
        LogActionFilterDTO filter = LogActionFilterDTO.shortBuilder().startDate(day.parse("2024-01-02")).finishDate(day.parse("2024-02-03")).build();
        // The name is the filename key, a dash, the start and finish stamps joined by a double
        // dash, and an extension chosen from the type and the row count.
        assertEquals("auth.export.logger.filename-2024-01-02 00:00:00--2024-02-03 00:00:00.csv", export.generateFileName(filter, 5, "CSV"));
        // For XLS, exactly MAX_ROWS rows still fit one workbook and one more row switches the name
        // to a zip; XLSX keeps its own extension at the same count, so only XLS is split.
        assertTrue(export.generateFileName(filter, XlsExportService.MAX_ROWS, "XLS").endsWith(".xls"));
        assertTrue(export.generateFileName(filter, XlsExportService.MAX_ROWS + 1, "XLS").endsWith(".zip"));
        assertTrue(export.generateFileName(filter, XlsExportService.MAX_ROWS + 1, "XLSX").endsWith(".xlsx"));
        // Without dates, the name starts with the current day in the same format as the filter
        // dates.
        assertTrue(export.generateFileName(LogActionFilterDTO.shortBuilder().build(), 0, "CSV").startsWith("auth.export.logger.filename-" + day.format(new Date())));

        // The first row has a comma in the name and quotes in the action, and the second row has a
        // null fifth field, so the CSV quoting and the dropped column are both exercised.
        List<LogActionDTO> logs = List.of(new LogActionDTO("al,ice", "2024-01-02 10:00:00", "Reset by \"admin\"", "10.0.0.1", "admin"),
                new LogActionDTO("bob", "2024-01-03 10:00:00", "Added", "10.0.0.2", null));
        // Asking for JSON yields CSV: a header row of four keys, CRLF line ends, and fields
        // holding a comma or quote wrapped in quotes with inner quotes doubled. The fifth
        // constructor field is not written.
        assertEquals("auth.export.logger.username,auth.export.logger.date,auth.export.logger.actiontype,auth.export.logger.user-ip\r\n"
                + "\"al,ice\",2024-01-02 10:00:00,\"Reset by \"\"admin\"\"\",10.0.0.1\r\nbob,2024-01-03 10:00:00,Added,10.0.0.2\r\n",
                export.export(logs, "JSON").toString(StandardCharsets.UTF_8));
        // MAX_ROWS is a mutable static, so it is saved and restored in finally; lowering it to 3
        // makes the split visible with just 7 rows.
        int maxRows = XlsExportService.MAX_ROWS;
        XlsExportService.MAX_ROWS = 3;
        // Seven rows at three per workbook give 1.xls, 2.xls and 3.xls in one zip, holding 3, 3
        // and 1 data rows.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(export.export(Collections.nCopies(7, logs.get(1)), "XLS").toByteArray()))) {
            for (int file = 1; file <= 3; file++) {
                assertEquals(file + ".xls", zip.getNextEntry().getName());
                // getLastRowNum is zero-based, so a value equal to the data count means one extra
                // row, the header, sits at index 0.
                assertEquals(file == 3 ? 1 : 3, new HSSFWorkbook(new ByteArrayInputStream(zip.readAllBytes())).getSheetAt(0).getLastRowNum());
            }
        } finally {
            // Restoring the limit here keeps the lowered value from reaching other tests in the
            // same JVM.
            XlsExportService.MAX_ROWS = maxRows;
        }
    }

    @Test
    void loggerServiceFiltersAndCountsPagesOfTwelve() throws Exception {
        try (TestHost host = new TestHost()) {
            LoggerService logger = host.bean(LoggerService.class);
            LoggerActionService actions = host.bean(LoggerActionService.class);
            // A new host has no entries, yet an empty log still reports one page.
            assertEquals(1, logger.getPage(LogActionFilterDTO.shortBuilder().build()).getPageCount());
            // There are 24 entries: even indices go to alice and odd ones to bob, the first 20 are
            // PASS_2FA_SUCCESS and the last 4 REVOKE, and the IPs cycle over three endings, so
            // each ending has 8 entries.
            for (int i = 0; i < 24; i++) {
                actions.add(i % 2 == 0 ? "alice" : "bob", i < 20 ? LogActionType.PASS_2FA_SUCCESS : LogActionType.REVOKE, "10.0.0." + (i % 3));
            }
            LogActionFilterDTO all = LogActionFilterDTO.shortBuilder().build();
            // At 12 per page, 24 entries fill exactly 2 pages and page 2 is full; one more entry
            // makes 25, and the count rounds up to 3.
            all.setPage(2);
            assertEquals(2, logger.getPage(all).getPageCount());
            assertEquals(12, logger.getPage(all).getEntities().size());
            actions.add("carol", LogActionType.ADD, "10.0.0.9");
            assertEquals(3, logger.getPage(all).getPageCount());
            // alice holds the 12 even indices, the lowercase action revoke matches the 4 REVOKE
            // entries, and the IP filter picks i % 3 == 1, which is 8 of 24.
            assertEquals(12, logger.getAllLogs(LogActionFilterDTO.shortBuilder().username("alice").build()).size());
            assertEquals(4, logger.getAllLogs(LogActionFilterDTO.shortBuilder().action("revoke").build()).size());
            assertEquals(8, logger.getAllLogs(LogActionFilterDTO.shortBuilder().userIp("10.0.0.1").build()).size());
            assertEquals("carol", logger.getAllLogs(LogActionFilterDTO.shortBuilder().userIp("10.0.0.9").build()).get(0).getUsername());
            // Entries carry the time they were added, so a window starting a minute ahead finds
            // none, and one reaching a minute either side finds all 25.
            Date later = new Date(System.currentTimeMillis() + 60000), earlier = new Date(System.currentTimeMillis() - 60000);
            assertEquals(0, logger.getAllLogs(LogActionFilterDTO.shortBuilder().startDate(later).build()).size());
            assertEquals(25, logger.getAllLogs(LogActionFilterDTO.shortBuilder().startDate(earlier).finishDate(later).build()).size());
        }
    }

    @Test
    void permissionServiceTrustsEnrolledUsersByPermissionAndLimitationType() throws Exception {
        try (TestHost host = new TestHost()) {
            // Both users are enrolled; admin, who is listed further down, is never enrolled here
            // and is never trusted.
            AdminJobsTest.enrol(host, "alice");
            AdminJobsTest.enrol(host, "bob");
            ConfigurationService config = host.bean(ConfigurationService.class);
            PermissionService permissions = host.bean(PermissionService.class);
            UserManager users = host.bean(UserManager.class);
            // With no permission type set, even an enrolled user is not trusted.
            assertFalse(permissions.isTrusted(users.getUserProfile("alice")));
            // The list setter repeats the type it belongs to, and the type is set before its list.
            config.setAuthPermissionType("permissionGroups");
            config.setAuthPermissionGroupsList(new String[]{"developers"}, "permissionGroups");
            assertTrue(permissions.isTrusted(users.getUserProfile("alice")));
            assertFalse(permissions.isTrusted(users.getUserProfile("bob")));
            // Naming alice in the limitation user list removes her trust, so the limitation
            // narrows whatever the permission type grants.
            config.setAuthLimitationType("permissionLimitationUsers");
            config.setAuthLimitationUsersList(new String[]{"alice"}, "permissionLimitationUsers");
            assertFalse(permissions.isTrusted(users.getUserProfile("alice")));
            // A limitation group list of testers restores alice's trust, while developers, the
            // group that granted it, removes it again.
            config.setAuthLimitationType("permissionLimitationGroups");
            config.setAuthLimitationGroupsList(new String[]{"testers"}, "permissionLimitationGroups");
            assertTrue(permissions.isTrusted(users.getUserProfile("alice")));
            config.setAuthLimitationGroupsList(new String[]{"developers"}, "permissionLimitationGroups");
            assertFalse(permissions.isTrusted(users.getUserProfile("alice")));
            // Under permissionUsers the user list decides: bob is trusted, alice is not, and
            // admin, though listed, is not, being the one user never enrolled here.
            config.setAuthPermissionType("permissionUsers");
            config.setAuthPermissionUsersList(new String[]{"bob", "admin"}, "permissionUsers");
            assertTrue(permissions.isTrusted(users.getUserProfile("bob")));
            assertFalse(permissions.isTrusted(users.getUserProfile("alice")));
            assertFalse(permissions.isTrusted(users.getUserProfile("admin")));
        }
    }
}
