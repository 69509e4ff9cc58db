/*
 * Writes logs as .xlsx workbooks through the shared ExcelExportService steps, always as a single
 * sheet, since this path has no row-count split.
 */
package com.dordedor.twofactor.core.services.export.impl;

import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionDTO;
import com.dordedor.twofactor.core.services.export.ExcelExportService;
import com.dordedor.twofactor.core.services.export.OwnTimeZoneManager;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@Named
public class XlsxExportService extends ExcelExportService {
    @Inject
    public XlsxExportService(I18nResolver i18nResolver,
                             OwnTimeZoneManager timeZoneManager) {
        super(i18nResolver, timeZoneManager);
    }

    @Override
    public ByteArrayOutputStream getLogs(final List<LogActionDTO> logs) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        // The sheet name comes from the same translated key as the .xls export.
        return generate(workbook, workbook.createSheet(i18nResolver.getText("auth.export.logger.sheet")), logs);
    }

}
