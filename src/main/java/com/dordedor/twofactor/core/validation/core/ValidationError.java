/*
 * Holds one validation failure: the message key, its localized text and an optional detail
 * message. Instances are made only through the initError factories and have no setters.
 */
package com.dordedor.twofactor.core.validation.core;

public class ValidationError {

    private String errorCode;
    private String errorCodeMessage;
    private String detailMessage;

    private ValidationError(String errorCode, String errorCodeMessage, String detailMessage) {
        this.errorCode = errorCode;
        this.errorCodeMessage = errorCodeMessage;
        this.detailMessage = detailMessage;
    }

    /**
     * The two-argument form leaves detailMessage null, so callers of getDetailMessage must allow
     * for null.
     */
    public static ValidationError initError(String errorCode, String errorCodeMessage) {
        return new ValidationError(errorCode,errorCodeMessage,null);
    }

    public static ValidationError initError(String errorCode, String errorCodeMessage, String detailMessage) {
        return new ValidationError(errorCode,errorCodeMessage,detailMessage);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    public String getErrorCodeMessage() {
        return errorCodeMessage;
    }
}
