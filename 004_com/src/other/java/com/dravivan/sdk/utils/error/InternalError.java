/*
 * Carries an error code and message that are fixed at construction, plus a reportEvent flag. The
 * flag starts true and can be changed afterwards. For example, code 3 with message "x" prints as
 * Error{code:3, message:x}.
 */
package com.dravivan.sdk.utils.error;

public class InternalError {

    private final int code;

    private final String message;

    private boolean reportEvent;

    public InternalError(int errorCode, String errorMessage) {
        this.code = errorCode;
        this.message = errorMessage;
        this.reportEvent = true;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }

    public void setReportEvent(boolean reportEvent) {
        this.reportEvent = reportEvent;
    }

    public boolean getReportEvent() {
        return reportEvent;
    }

    @Override
    public String toString() {
        return String.format("Error{code:%d, message:%s}",
                this.code, this.message);
    }
}
