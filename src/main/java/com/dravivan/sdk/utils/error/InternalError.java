/*
 * Pairs a fixed error code and message with one mutable flag, reportEvent. The flag starts true in
 * the constructor, and only setReportEvent changes it afterwards.
 */
package com.dravivan.sdk.utils.error;

import android.annotation.SuppressLint;

import androidx.annotation.Keep;

@Keep
public class InternalError {

    private final int code;
    private final String message;
    private boolean reportEvent;
    public InternalError(int code, String message) {
        this.code = code;
        this.message = message;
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

    public boolean getReportEvent(){
        return reportEvent;
    }
    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Example: code 5 with message "x" formats as Error{code:5, message:x}, and a null message
        // prints as null.
        return String.format("Error{code:%d, message:%s}", code, message);
    }
}
