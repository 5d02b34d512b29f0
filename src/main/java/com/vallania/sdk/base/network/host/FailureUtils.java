/*
 * Inspects a Throwable and its cause chain to tell whether a request failed at name resolution or
 * TLS level, and to pull out the first positive HTTP status. Both walks stop after 20 links or at
 * an exception that is its own cause, and they log and give up if inspection throws.
 */
package com.vallania.sdk.base.network.host;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdLoadError;
import com.vallania.sdk.base.network.volley.VolleyError;

import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/** 主请求失败判定工具：域名失败判定与 HTTP 状态码提取。 */
public abstract class FailureUtils {
    /** 判定是否属于域名失败：错误链中含 UnknownHostException、SSL 握手/对端校验失败或证书异常。 */
    public static boolean isDomainFailure(Throwable e) {
        Throwable cur = e;
        // Example: an IOException wrapping an SSLHandshakeException returns true on the second
        // link; a chain with none of the four types returns false.
        for (int i = 0; cur != null && i < 20; i++) {
            try {
                if (cur instanceof UnknownHostException) return true;
                if (cur instanceof SSLHandshakeException) return true;
                if (cur instanceof SSLPeerUnverifiedException) return true;
                if (cur instanceof CertificateException) return true;
                Throwable next = cur.getCause();
                if (next == cur) break;
                cur = next;
            } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        LogFormatter.format("    >> [MainHostFailureUtils] isDomainFailure failed: ", t));
                break;
            }
        }
        return false;
    }

    public static int extractHttpStatusCode(Throwable e) {
        Throwable cur = e;
        for (int i = 0; cur != null && i < 20; i++) {
            try {
                // The first positive code wins even if a deeper cause carries another, so an
                // AdLoadError with 404 wrapping a VolleyError with 500 gives 404.
                if (cur instanceof AdLoadError) {
                    AdLoadError adError = (AdLoadError) cur;
                    Integer statusCode = adError.httpStatus;
                    // A non-null httpStatus takes priority over getStatusCode(); zero or negative values move
                    // on to the next cause.
                    int code = statusCode != null ? statusCode.intValue() : adError.getStatusCode();
                    if(code > 0) {
                        return code;
                    }
                } else if (cur instanceof VolleyError) {
                    VolleyError volleyError = (VolleyError) cur;
                    int code = volleyError.getStatusCode();
                    if (code > 0) {
                        return code;
                    }
                }
                Throwable next = cur.getCause();
                if (next == cur) break;
                cur = next;
            } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        LogFormatter.format("    >> [MainHostFailureUtils] extractHttpStatusCode failed: ", t));
                break;
            }
        }
        // -1 means no positive code was found in the walked chain; callers test for a value above
        // 0.
        return -1;
    }

}
