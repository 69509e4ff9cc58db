/*
 * Writes logs as legacy .xls workbooks. Lists too long for one sheet are split into several
 * workbooks packed into a zip archive.
 */
package com.dordedor.twofactor.core.services.export.impl;

import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionDTO;
import com.dordedor.twofactor.core.services.export.ExcelExportService;
import com.dordedor.twofactor.core.services.export.OwnTimeZoneManager;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class XlsExportService extends ExcelExportService {
    /**
     * An .xls sheet holds at most 65536 rows, and one row is taken by the header, so this is the
     * data row limit per workbook.
     */
    public static int MAX_ROWS = 65535;
    protected final Logger logger = LoggerFactory.getLogger(ExcelExportService.class);

    @Inject
    public XlsExportService(I18nResolver i18nResolver,
                            OwnTimeZoneManager timeZoneManager) {
        super(i18nResolver, timeZoneManager);
    }

    @Override
    public ByteArrayOutputStream getLogs(final List<LogActionDTO> logs) {
        HSSFWorkbook workbook = new HSSFWorkbook();

        // The sheet name is the translated text for the sheet message key.
        return generate(workbook, workbook.createSheet(i18nResolver.getText("auth.export.logger.sheet")), logs);
    }

    public ByteArrayOutputStream generateZip(final List<LogActionDTO> logs) {
        // Rounds up so a partial chunk still gets its own file. For example, 140000 logs give
        // 140000 / 65535 ≈ 2.14, so 3 files.
        int countFiles = (int) Math.ceil(logs.size() / (MAX_ROWS * 1.0));
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // The archive is written to a temporary file of its own, then read back into memory
            // and deleted.
            String zipFile = Files.createTempFile("archive", ".zip").toString();
            FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zos = new ZipOutputStream(fos);
            for (int i = 0; i < countFiles; i++) {
                // Entries are named 1.xls, 2.xls and so on, in log order.
                zos.putNextEntry(new ZipEntry((i + 1) + ".xls"));
                // Chunk i covers [i*MAX_ROWS, (i+1)*MAX_ROWS), and the last chunk ends at
                // logs.size(). With 140000 logs the third file holds indexes 131070 to 139999.
                ByteArrayOutputStream arrayOutputStream = this.getLogs(logs.subList(i * MAX_ROWS,
                        i == countFiles - 1 ? logs.size() : (i + 1) * MAX_ROWS));
                zos.write(arrayOutputStream.toByteArray());
                zos.closeEntry();
            }
            byteArrayOutputStream = new ByteArrayOutputStream();
            // The zip stream must be closed before reading the file back, so the archive's closing
            // records are on disk.
            zos.close();
            fos.close();

            FileInputStream fis = new FileInputStream(zipFile);
            int length;
            // Copies the finished archive into memory in 1024-byte reads.
            while ((length = fis.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
            fis.close();

            new File(zipFile).delete();

        } catch (IOException ioe) {
            // A failure is thrown, so no empty or partial archive is served as the download.
            logger.error(ioe.getMessage(), ioe);
            throw new UncheckedIOException(ioe);
        }

        return byteArrayOutputStream;
    }
}
