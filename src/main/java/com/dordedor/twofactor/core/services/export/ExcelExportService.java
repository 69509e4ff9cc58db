/*
 * Builds an Excel workbook of log action entries and writes it into an in-memory byte stream.
 * Subclasses pick the workbook format and create the sheet, then call generate. That method sets
 * the time zone POI uses for dates, writes a bold header row of translated column titles and one
 * row per log entry, sizes the columns, and serializes the workbook.
 */
package com.dordedor.twofactor.core.services.export;

import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionDTO;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.LocaleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExcelExportService {
    protected final Logger logger = LoggerFactory.getLogger(ExcelExportService.class);
    protected static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @ComponentImport
    protected I18nResolver i18nResolver;
    protected OwnTimeZoneManager timeZoneManager;

    protected ExcelExportService(I18nResolver i18nResolver,
                                 OwnTimeZoneManager timeZoneManager) {
        this.i18nResolver = i18nResolver;
        this.timeZoneManager = timeZoneManager;
    }

    /**
     * Implementations create their own workbook and sheet and pass them to generate, so they
     * differ only in file format.
     */
    public abstract ByteArrayOutputStream getLogs(List<LogActionDTO> logs);

    protected ByteArrayOutputStream generate(final Workbook workbook,
                                             final Sheet sheet,
                                             final List<LogActionDTO> logs) {
        // POI converts each Date cell value using this user time zone, so it must be set before
        // any row is written.
        LocaleUtil.setUserTimeZone(timeZoneManager.getUserTimeZone());
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The header goes into row 0 first because createTableRows starts its data at row 1.
        generateHeader(sheet, workbook);
        createTableRows(sheet, workbook, logs);
        // Runs after all rows exist because autoSizeColumn measures the content already in each
        // column.
        autoSizeColumns(sheet);
        try {
            workbook.write(byteArrayOutputStream);
            byteArrayOutputStream.flush();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        return byteArrayOutputStream;
    }

    private void autoSizeColumns(final Sheet sheet) {
        // Sizes one column per ExportHeaders constant, which is four columns, matching the four
        // cells written per row.
        ExportHeaders[] headers = ExportHeaders.values();
        for (int i = 0; i < headers.length; i++) {
            sheet.autoSizeColumn(i);
        }
    }

    private void generateHeader(final Sheet sheet, final Workbook workbook) {
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);

        CellStyle headerCellStyle = workbook.createCellStyle();
        headerCellStyle.setFont(headerFont);
        Row headerRow = sheet.createRow(0);
        int column = 0;
        for (ExportHeaders header : ExportHeaders.values()) {
            Cell cell = headerRow.createCell(column++);
            cell.setCellStyle(headerCellStyle);
            // Each header cell gets the translated text for the constant's message key, in enum
            // order.
            cell.setCellValue(i18nResolver.getText(header.getCode()));
        }
    }

    private void createTableRows(final Sheet sheet,
                                 final Workbook workbook,
                                 final List<LogActionDTO> logs) {
        // One shared date style is created once and reused for every date cell.
        CellStyle cellStyle = workbook.createCellStyle();
        CreationHelper createHelper = workbook.getCreationHelper();
        cellStyle.setDataFormat(createHelper.createDataFormat().getFormat(ExcelExportService.DATE_FORMAT));
        // The update clause resets column to 0 for each new entry, and row i+1 skips the header
        // row. For example, the third log (i = 2) lands in row 3.
        for (int i = 0, column = 0; i < logs.size(); i++, column = 0) {
            LogActionDTO log = logs.get(i);
            Row cellRow = sheet.createRow(i + 1);
            // Cell order (username, date, action, IP) must stay in the same order as the
            // ExportHeaders constants, or values end up under the wrong titles.
            cellRow.createCell(column++).setCellValue(log.getUsername());
            Cell cell = cellRow.createCell(column++);
            cell.setCellValue(log.getDate());
            cell.setCellStyle(cellStyle);
            cellRow.createCell(column++).setCellValue(log.getAction());
            cellRow.createCell(column).setCellValue(log.getUserIp());
        }
    }
}
