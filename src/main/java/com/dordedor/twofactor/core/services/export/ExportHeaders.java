/*
 * Lists the export columns in output order, each holding the message key for its translated header
 * title.
 */
package com.dordedor.twofactor.core.services.export;

public enum ExportHeaders {
    USERNAME("auth.export.logger.username"),
    DATE("auth.export.logger.date"),
    ACTION("auth.export.logger.actiontype"),
    USER_IP("auth.export.logger.user-ip");


    private String code;

    ExportHeaders(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
