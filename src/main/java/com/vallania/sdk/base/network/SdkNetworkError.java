/*
 * Models an SDK network failure as a VolleyError subclass that pairs a numeric reason code with an
 * optional HTTP status. The constructors differ in which message, cause and status they hand to
 * VolleyError. toString turns the reason code into its constant name and reports a status, using
 * the stored one when present.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.network.volley.VolleyError;

/**
 * VolleyError carrying an SDK reason code and an optional HTTP status. Only the (status, message,
 * code) constructor sets httpStatus; all others leave it null.
 */
public final class SdkNetworkError
        extends VolleyError {

    /**
     * Reason codes run from 1 to 18. toString names each one and prints "null" for any other
     * value.
     */
    public static final int WARMING_UP = 1;

    public static final int NO_FILL = 2;

    public static final int NO_FILL_ERROR_UNIT_ID = 3;

    public static final int BLACK_DEVICE = 4;

    public static final int BAD_HEADER_DATA = 5;

    public static final int BAD_BODY = 6;

    public static final int TRACKING_FAILURE = 7;

    public static final int UNSPECIFIED = 8;

    public static final int TIME_OUT = 9;

    public static final int TOO_SHORT = 10;

    public static final int PLACEMENT_PRICING_TYPE_ERROR = 11;

    public static final int PLATFORM_MISMATCH = 12;

    public static final int IP_COUNT_LIMIT = 13;

    public static final int BUNDLE_MISMATCH = 14;

    public static final int THREAD_POOL_REJECTED = 15;

    public static final int DNS_UNKNOWN_HOST = 16;

    public static final int BIDDING_RESULT_NOT_FOUND = 17;

    public static final int SERVER_REJECTED = 18;

    /**
     * Every constructor sets this and nothing changes it afterwards. No constructor checks it
     * against the 1 to 18 range, so a value such as 0 or 42 is kept as given and only shows up as
     * "null" in toString.
     */
    public final int errorCode;
    /**
     * Boxed so that null can mean "no status given"; the int passed to the status constructor is
     * auto-boxed into it.
     */
    public final Integer httpStatus;

    /**
     * Carries no message and no cause.
     */
    public SdkNetworkError(final int errorCode) {
        this.errorCode = errorCode;
        this.httpStatus = null;
    }

    /**
     * Argument order matters: status comes first and the reason code last, while the (int, String,
     * Throwable) constructor takes the code first. For example, new SdkNetworkError(404, "x",
     * NO_FILL) stores httpStatus 404 and errorCode 2.
     */
    public SdkNetworkError(final int httpStatus, final String message,
                           final int errorCode) {
        super(message);
        this.errorCode = errorCode;
        this.httpStatus = httpStatus;
    }

    /**
     * The cause goes to VolleyError unchanged, and no message is set here.
     */
    public SdkNetworkError(final Throwable cause, final int errorCode) {
        super(cause);
        this.errorCode = errorCode;
        this.httpStatus = null;
    }

    public SdkNetworkError(final String message, final int errorCode) {
        super(message);
        this.errorCode = errorCode;
        this.httpStatus = null;
    }

    /**
     * Here the reason code comes first, followed by both a message and a cause for VolleyError.
     */
    public SdkNetworkError(final int errorCode, final String message,
                           final Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.httpStatus = null;
    }

    /**
     * Defaults to NO_FILL with the message "ad_responses_array_empty".
     */
    public SdkNetworkError() {
        super("ad_responses_array_empty");
        errorCode = NO_FILL;
        this.httpStatus = null;
    }

    @Override
    public String toString() {
        // Declared final without an initial value; Java's definite-assignment rule requires every
        // switch branch, including default, to set it exactly once.
        final String reasonName;
        switch (errorCode) {
            case WARMING_UP:
                reasonName = "WARMING_UP";
                break;
            case NO_FILL:
                reasonName = "NO_FILL";
                break;
            case NO_FILL_ERROR_UNIT_ID:
                reasonName = "NO_FILL_ERROR_UNIT_ID";
                break;
            case BLACK_DEVICE:
                reasonName = "BLACK_DEVICE";
                break;
            case BAD_HEADER_DATA:
                reasonName = "BAD_HEADER_DATA";
                break;
            case BAD_BODY:
                reasonName = "BAD_BODY";
                break;
            case TRACKING_FAILURE:
                reasonName = "TRACKING_FAILURE";
                break;
            case UNSPECIFIED:
                reasonName = "UNSPECIFIED";
                break;
            case TIME_OUT:
                reasonName = "TIME_OUT";
                break;
            case TOO_SHORT:
                reasonName = "TOO_SHORT";
                break;
            case PLACEMENT_PRICING_TYPE_ERROR:
                reasonName = "PLACEMENT_PRICING_TYPE_ERROR";
                break;
            case PLATFORM_MISMATCH:
                reasonName = "PLATFORM_MISMATCH";
                break;
            case IP_COUNT_LIMIT:
                reasonName = "IP_COUNT_LIMIT";
                break;
            case BUNDLE_MISMATCH:
                reasonName = "BUNDLE_MISMATCH";
                break;
            case THREAD_POOL_REJECTED:
                reasonName = "THREAD_POOL_REJECTED";
                break;
            case DNS_UNKNOWN_HOST:
                reasonName = "DNS_UNKNOWN_HOST";
                break;
            case BIDDING_RESULT_NOT_FOUND:
                reasonName = "BIDDING_RESULT_NOT_FOUND";
                break;
            case SERVER_REJECTED:
                reasonName = "SERVER_REJECTED";
                break;
            // Any code outside 1 to 18 lands here. For example, errorCode 0 yields mReason=null in
            // the output.
            default:
                reasonName = "null";
        }
        // Uses getStatusCode() when no HTTP status was given.
        final Integer status = httpStatus != null ? httpStatus : this.getStatusCode();
        // Worked example: errorCode 9 with httpStatus 504 gives "SDKNetworkError{mReason=TIME_OUT,
        // httpStatus=504}". The string concatenation prints a null status as "null".
        return "SDKNetworkError{mReason=" + reasonName + ", httpStatus=" + status + '}';
    }
}
