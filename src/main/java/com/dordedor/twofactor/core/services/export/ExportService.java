package com.dordedor.twofactor.core.services.export;

import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionFilterDTO;
import com.dordedor.twofactor.core.services.export.impl.CsvExportService;
import com.dordedor.twofactor.core.services.export.impl.XlsExportService;
import com.dordedor.twofactor.core.services.export.impl.XlsxExportService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class ExportService {
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @ComponentImport
    private I18nResolver i18nResolver;
    private CsvExportService csvExportService;
    private XlsExportService xlsExportService;
    private XlsxExportService xlsxExportService;

    @Inject
    public ExportService(I18nResolver i18nResolver,
                         CsvExportService csvExportService,
                         XlsExportService xlsExportService,
                         XlsxExportService xlsxExportService) {
        this.i18nResolver = i18nResolver;
        this.csvExportService = csvExportService;
        this.xlsExportService = xlsExportService;
        this.xlsxExportService = xlsxExportService;
    }

    /**
     * A null type throws NullPointerException from the switch. "CSV" and any unrecognised type
     * both produce CSV.
     */
    public ByteArrayOutputStream export(final List<LogActionDTO> logs, final String type) {
        switch (type) {
            case "XLS":
                // More than 65535 logs go into a zip of several .xls files instead of one
                // workbook.
                if (logs.size() > XlsExportService.MAX_ROWS) {
                    return xlsExportService.generateZip(logs);
                }
                return xlsExportService.getLogs(logs);
            case "XLSX":
                return xlsxExportService.getLogs(logs);
            case "CSV":
            default:
                return csvExportService.getLogs(logs);
        }
    }

    public String generateFileName(final LogActionFilterDTO filterDTO, final int size, final String type) {
        // Uses the same size check as export, so the extension matches the returned content: "zip"
        // for a split xls.
        String extension = type.equals("XLS") && size > XlsExportService.MAX_ROWS ? "zip" : type.toLowerCase();
        // Without a start date the current time is used; the finish part, prefixed "--", is left
        // out when there is no finish date.
        String dateFrom = Objects.nonNull(filterDTO.getStartDate()) ? simpleDateFormat.format(filterDTO.getStartDate()) : simpleDateFormat.format(new Date());
        String dateTo = Objects.nonNull(filterDTO.getFinishDate()) ? "--" + simpleDateFormat.format(filterDTO.getFinishDate()) : "";
        return i18nResolver.getText("auth.export.logger.filename") + "-" + dateFrom + dateTo + "." + extension;
    }
}
