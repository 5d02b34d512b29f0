package com.dravivan.sdk.ad.utils.error;

import androidx.annotation.Keep;

import com.dravivan.sdk.utils.error.InternalError;

/** The error the public ad listeners receive: a code and a message (InternalError's). */
@Keep
public class Error extends InternalError {
    public Error(int code, String message) {
        super(code, message);
    }
}
