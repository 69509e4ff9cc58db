/*
 * Builds a CSV of audit-log entries in memory. It writes a header row of translated column titles,
 * then one row per entry with username, date, action and user IP. Every cell passes through quote,
 * and the finished text is encoded as UTF-8 into a new byte stream returned to the caller.
 */
package com.dordedor.twofactor.core.services.export.impl;

import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionDTO;
import com.dordedor.twofactor.core.services.export.ExportHeaders;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Same columns as the Excel exports, in ExportHeaders order, as UTF-8 CSV (RFC 4180 quoting).
 */
@Named
public class CsvExportService {
    /**
     * CRLF ends every row, including the last one.
     */
    private static final String LINE_END = "\r\n";

    @ComponentImport
    private final I18nResolver i18nResolver;

    @Inject
    public CsvExportService(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    public ByteArrayOutputStream getLogs(final List<LogActionDTO> logs) {
        StringBuilder csv = new StringBuilder();
        // Titles are resolved by i18nResolver for each ExportHeaders constant in declaration
        // order, and that order must line up with the four values written per row.
        csv.append(Arrays.stream(ExportHeaders.values())
                .map(header -> quote(i18nResolver.getText(header.getCode())))
                .collect(Collectors.joining(","))).append(LINE_END);
        for (LogActionDTO log : logs) {
            // A null list throws NullPointerException; an empty list yields only the header row.
            csv.append(Stream.of(log.getUsername(), log.getDate(), log.getAction(), log.getUserIp())
                    .map(CsvExportService::quote)
                    .collect(Collectors.joining(","))).append(LINE_END);
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The whole file exists twice in memory while this runs, once as the builder text and once
        // as bytes.
        byteArrayOutputStream.writeBytes(csv.toString().getBytes(StandardCharsets.UTF_8));
        return byteArrayOutputStream;
    }

    private static String quote(String value) {
        // escapeCsv wraps values that contain a comma, quote, CR or LF in quotes and doubles inner
        // quotes, so a"b becomes "a""b"; a null value comes back null, and defaultString turns it
        // into an empty cell.
        return StringUtils.defaultString(StringEscapeUtils.escapeCsv(value));
    }
}
