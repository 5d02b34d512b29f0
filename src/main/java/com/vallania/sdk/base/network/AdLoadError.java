/*
 * A Volley error that carries a typed failure reason (the int constants 1 to 10) and an optional
 * HTTP status. Each constructor either takes the reason from the caller or fixes a default. The
 * status-only, NetworkResponse and no-argument constructors use NO_FILL. The (code, message) and
 * (message, cause) constructors use UNSPECIFIED. toString prints the reason's name and the stored
 * status, falling back to getStatusCode() when none is stored.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.campaign.CampaignUtils;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.VolleyError;

public class AdLoadError extends VolleyError {

    /**
     * Reason codes are plain ints; reason2string maps each of them to its constant name and gives
     * null for any other value.
     */
    public static final int WARMING_UP = 1;
    public static final int NO_FILL = 2;
    public static final int NO_FILL_ERROR_UNIT_ID = 3;
    public static final int BLACK_DEVICE = 4;
    public static final int BAD_HEADER_DATA = 5;

    /**
     * Could not deserialize response data.
     */
    public static final int BAD_BODY = 6;
    public static final int TRACKING_FAILURE = 7;
    public static final int UNSPECIFIED = 8;
    public static final int TIME_OUT = 9;
    public static final int TOO_SHORT = 10;

    /** Typed reason why the ad failed. */
    public final int reason;

    /** HTTP status code. Optional. */
    public final Integer httpStatus;

    /**
     * No message is passed to the superclass. The int is the HTTP status and the reason is always
     * NO_FILL, so status 204 gives reason NO_FILL with httpStatus 204.
     */
    public AdLoadError(final int status) {
        reason = NO_FILL;
        httpStatus = status;
    }

    /**
     * Here the int is an HTTP status and the reason is always UNSPECIFIED. Non-2xx responses use
     * this constructor with a formatted status message.
     */
    public AdLoadError(final int code, final String message) {
        super(message);
        this.reason = UNSPECIFIED;
        this.httpStatus = code;
    }

    /**
     * The CampaignUtils argument is never read. Callers pass a null cast to CampaignUtils so that
     * the compiler picks this overload and not (int, String).
     */
    public AdLoadError(final int reason, final CampaignUtils cause) {
        super();
        this.reason = reason;
        this.httpStatus = null;
    }

    /**
     * Converts a network response to one of our typed errors.
     */
    public AdLoadError(final NetworkResponse response) {
        // A null response leaves httpStatus null instead of throwing.
        super(response);
        this.reason = NO_FILL;
        this.httpStatus = response != null ? response.statusCode : null;
    }

    public AdLoadError() {
        super("No ads found for ad unit.");
        this.reason = NO_FILL;
        this.httpStatus = null;
    }

    /**
     * Mind the argument order: with the message first, the int is stored as the reason. With (int,
     * String), the int is instead the HTTP status.
     */
    public AdLoadError(String message, int code) {
        super(message);
        this.reason = code;
        this.httpStatus = null;
    }

    /**
     * Used to wrap parser exceptions, for example with reason BAD_BODY.
     */
    public AdLoadError(final Throwable cause, final int reason) {
        super(cause);
        this.reason = reason;
        this.httpStatus = null;
    }

    public AdLoadError(final String message, final Throwable cause) {
        super(message, cause);
        this.reason = UNSPECIFIED;
        httpStatus = null;
    }

    @Override
    public final String toString() {
        // When no status is stored, the value of getStatusCode() is printed instead.
        return "SDKNetworkError{" +
                "mReason=" + reason2string(reason) +
                ", httpStatus=" + (httpStatus != null ? httpStatus : getStatusCode()) +
                '}';
    }

    /**
     * Unknown reason values return null, so toString then prints "mReason=null".
     */
    private static String reason2string(int reason) {
        String reasonString = null;

        switch (reason) {
            case WARMING_UP:
                reasonString = "WARMING_UP";
                break;
            case BAD_BODY:
                reasonString = "BAD_BODY";
                break;
            case BAD_HEADER_DATA:
                reasonString = "BAD_HEADER_DATA";
                break;
            case NO_FILL:
                reasonString = "NO_FILL";
                break;
            case NO_FILL_ERROR_UNIT_ID:
                reasonString = "NO_FILL_ERROR_UNIT_ID";
                break;
            case BLACK_DEVICE:
                reasonString = "BLACK_DEVICE";
                break;
            case TRACKING_FAILURE:
                reasonString = "TRACKING_FAILURE";
                break;
            case TIME_OUT:
                reasonString = "TIME_OUT";
                break;
            case TOO_SHORT:
                reasonString = "TOO_SHORT";
                break;

            // UNSPECIFIED continues into default, which only breaks, so the result stays
            // "UNSPECIFIED".
            case UNSPECIFIED:
                reasonString = "UNSPECIFIED";
            default:
                break;
        }
        return reasonString;
    }
}
