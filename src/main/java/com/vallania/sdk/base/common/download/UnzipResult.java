/*
 * Outcome of DownloadCache.unzip: on success errorCode and errorMessage are null and dir is the
 * extracted folder; on failure dir may still be set, or be null when no target dir could be
 * resolved.
 */
package com.vallania.sdk.base.common.download;

import java.io.File;

public final class UnzipResult {
    public final boolean success;
    public final String errorCode;
    public final String errorMessage;
    public final File dir;

    public UnzipResult(boolean success, String errorCode, String errorMessage, File dir) {
        this.success = success;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.dir = dir;
    }

    @Override
    public String toString() {
        return "Result{" +
                "success=" + success +
                ", errorCode='" + errorCode + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", dir=" + dir +
                '}';
    }
}
