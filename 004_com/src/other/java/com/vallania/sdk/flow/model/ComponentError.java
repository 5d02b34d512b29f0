/*
 * Describes a failed flow step as a numeric code plus a readable message and an internal message.
 * Codes are grouped by module, 101xx init, 201xx load, 301xx show and 400xx webview, and
 * getDefaultMessage maps codes to fixed text. The factory methods differ only in how the message
 * is built: the default text alone, default text with formatted detail, a caller's text, or
 * default text with a separate internal message. Fields are final, so an error does not change
 * once built.
 */
package com.vallania.sdk.flow.model;

import androidx.annotation.NonNull;

public class ComponentError {

    // ===============================
    // Code constants (module + reason)
    // ===============================

    // Init module (101xx)
    public static final int INIT_FAILED_INVALID_CONFIGURATION = 10100;
    /**
     * Codes are plain ints compared by value; a new code needs its own case in getDefaultMessage
     * to get text other than "Unknown error".
     */
    public static final int INIT_FAILED_INTERNAL_ERROR = 10101;

    // Load module (201xx)
    public static final int LOAD_FAILED_EMPTY_UNIT_ID = 20100;
    public static final int LOAD_FAILED_SDK_NOT_INITIALIZED = 20101;
    public static final int LOAD_FAILED_IS_LOADING = 20102;
    public static final int LOAD_FAILED_BID_TOKEN_EMPTY = 20103;
    public static final int LOAD_FAILED_TIME_OUT = 20104;
    public static final int LOAD_FAILED_NO_FILL = 20105;
    public static final int LOAD_FAILED_INTERNAL_ERROR = 20106;
    public static final int LOAD_FAILED_PLACEMENT_NOT_FOUND = 20107;
    public static final int LOAD_FAILED_NETWORK_ERROR = 20108;
    public static final int LOAD_FAILED_FREQUENT_REQUEST_EXCEPTION = 20109;
    public static final int LOAD_FAILED_BLACK_DEVICE = 20110;
    public static final int LOAD_FAILED_COMPONENT_TIME_OUT = 20111;
    public static final int LOAD_FAILED_NOT_TRACK_STATUS = 20112;

    // Show module (301xx)
    public static final int SHOW_FAILED_AD_IS_SHOWING = 30100;
    public static final int SHOW_FAILED_AD_NOT_READY = 30101;
    public static final int SHOW_FAILED_INTERNAL_ERROR = 30102;
    public static final int SHOW_FAILED_NETWORK_UNREACHABLE = 30104;
    public static final int SHOW_FAILED_MISSING_ACTIVITY = 30105;
    public static final int SHOW_FAILED_AD_INVALID = 30106;
    public static final int SHOW_FAILED_RENDER_FAIL = 30107;
    public static final int SHOW_FAILED_SDK_NOT_INITIALIZED = 30108;
    public static final int SHOW_FAILED_DISPLAY_FAILED = 30109;
    public static final int SHOW_FAILED_AD_NOT_IS_READY = 30110;

    // Webview module (400xx)
    public static final int CODE_WEBVIEW_RECEIVED_ERROR = 40000;
    public static final int CODE_RENDER_PROCESS_GONE = 40001;
    public static final int CODE_LOAD_WEBVIEW_TIMEOUT = 40002;
    public static final int CODE_WEBVIEW_RENDER_FAIL = 40003;
    public static final int CODE_WEBVIEW_UNLOAD = 40004;
    /**
     * These three codes have no case in getDefaultMessage, so create and createCustomInternalMsg
     * give them the text "Unknown error".
     */
    public static final int SHOW_FAILED_AD_TYPE_INVALID=40005;
    public static final int SHOW_FAILED_APP_CONTEXT_IS_NULL=40006;
    public static final int SHOW_FAILED_APP_LAUNCH_FAILED=40007;





    /**
     * Set once in a constructor; internalMessage is empty text unless createCustomInternalMsg
     * built the error.
     */
    private final int errorCode;
    private final String message;

    private final String internalMessage;

    /**
     * Same result as create: the message is the default text for the code, so for 20105 it is
     * "load failed no ad fill".
     */
    public ComponentError(int errorCode) {
        this.errorCode = errorCode;
        this.message = getDefaultMessage(errorCode);
        this.internalMessage = "";
    }

    /**
     * Keeps the given message as it is, null included; createCustomMsg calls this.
     */
    public ComponentError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
        this.internalMessage = "";
    }

    /**
     * Private so an internal message can only come through createCustomInternalMsg.
     */
    private ComponentError(int errorCode, String message, String internalMessage) {
        this.errorCode = errorCode;
        this.message = message;
        this.internalMessage = internalMessage;
    }

    // ===============================
    // Factory methods
    // ===============================


    public static ComponentError createFormatMsg(int errorCode, String reason, Object... args) {
        // Joins the default text and the formatted reason with " - "; for example code 20104,
        // reason "after %d ms" and arg 500 give "load failed time out - after 500 ms".
        String base = getDefaultMessage(errorCode);
        // String.format throws IllegalFormatException when the reason's specifiers don't match the
        // args, and NullPointerException for a null reason; neither is caught here.
        String detail = String.format(reason, args);
        return new ComponentError(errorCode, base + " - " + detail);
    }

    /**
     * Keeps the public message at the default text and puts the caller's detail in
     * internalMessage; the executor uses this with LOAD_FAILED_INTERNAL_ERROR, so getMessage gives
     * "load failed unknown error occurred".
     */
    public static ComponentError createCustomInternalMsg(int errorCode, String internalMsg) {
        String base = getDefaultMessage(errorCode);
        return new ComponentError(errorCode, base, internalMsg);
    }

    /**
     * The caller's text replaces the default entirely.
     */
    public static ComponentError createCustomMsg(int errorCode, String customMsg) {
        return new ComponentError(errorCode, customMsg);
    }

    public static ComponentError create(int errorCode) {
        String base = getDefaultMessage(errorCode);
        return new ComponentError(errorCode, base);
    }

    @NonNull
    public static String getDefaultMessage(int errorCode) {
        // Any code without a case, including codes outside the ranges above, falls to the default
        // branch.
        switch (errorCode) {
            case ComponentError.INIT_FAILED_INVALID_CONFIGURATION:
                return "app key is empty";

            case ComponentError.INIT_FAILED_INTERNAL_ERROR:
                return "init unknown error occurred";

            case ComponentError.LOAD_FAILED_EMPTY_UNIT_ID:
                return "load failed unitId is empty";

            case ComponentError.LOAD_FAILED_SDK_NOT_INITIALIZED:
                return "load failed SDK not initialized";

            case ComponentError.LOAD_FAILED_IS_LOADING:
                return "load failed Ad is already loading";

            case ComponentError.LOAD_FAILED_BID_TOKEN_EMPTY:
                return "load failed bid token is empty";

            case ComponentError.LOAD_FAILED_TIME_OUT:
                return "load failed time out";

            case ComponentError.LOAD_FAILED_NO_FILL:
                return "load failed no ad fill";

            case ComponentError.LOAD_FAILED_INTERNAL_ERROR:
                return "load failed unknown error occurred";

            case ComponentError.LOAD_FAILED_PLACEMENT_NOT_FOUND:
                return "load failed placement not found or inactive";


            case ComponentError.SHOW_FAILED_AD_IS_SHOWING:
                return "show failed current ad is showing";

            case ComponentError.SHOW_FAILED_AD_NOT_READY:
                return "show failed ad not ready";

            case ComponentError.SHOW_FAILED_INTERNAL_ERROR:
                return "show failed unknown error occurred";

            case LOAD_FAILED_NETWORK_ERROR:
                return "load failed network error";
            case LOAD_FAILED_FREQUENT_REQUEST_EXCEPTION:
                return "load failed: current frequent request exceptions";
            case LOAD_FAILED_BLACK_DEVICE:
                return "load failed: black device";
            case LOAD_FAILED_COMPONENT_TIME_OUT:
                return "load failed: component time out";
            case LOAD_FAILED_NOT_TRACK_STATUS:
                return "load failed: user set doNotTrack";
            case SHOW_FAILED_NETWORK_UNREACHABLE:
                return "show failed network unreachable";

            case SHOW_FAILED_MISSING_ACTIVITY:
                return "show failed activity not found or already destroyed";

            case SHOW_FAILED_AD_INVALID:
                return "show failed ad invalid";

            case SHOW_FAILED_RENDER_FAIL:
                return "show failed render fail";

            case SHOW_FAILED_SDK_NOT_INITIALIZED:
                return "show failed sdk not initialized";
            case SHOW_FAILED_DISPLAY_FAILED:
                return "show failed display failed";
            case SHOW_FAILED_AD_NOT_IS_READY:
                return "show failed ad not is ready";
            case CODE_WEBVIEW_RECEIVED_ERROR:
                return "show failed received error";

            case CODE_RENDER_PROCESS_GONE:
                return "show failed render process gone error";
            case CODE_LOAD_WEBVIEW_TIMEOUT:
                return "show failed load webview timeout error";
            case CODE_WEBVIEW_RENDER_FAIL:
                return "show failed webview render error";
            case CODE_WEBVIEW_UNLOAD:
                return "show failed webview unload error";
            // Every branch returns a literal, so the result is never null, matching the @NonNull
            // mark.
            default:
                return "Unknown error";
        }
    }

    // ===============================
    // Getters
    // ===============================

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the text chosen at construction, which is default, formatted or custom depending on
     * the factory used.
     */
    public String getMessage() {
        return message;
    }


    /**
     * Empty text unless the error came from createCustomInternalMsg, which stores whatever it is
     * given.
     */
    public String getInternalMessage() {
        return internalMessage;
    }

    @Override
    public String toString() {
        // internalMessage is printed without quotes, unlike message; for example create(20105)
        // prints ComponentError{errorCode=20105, message='load failed no ad fill',
        // internalMessage=}.
        return "ComponentError{" +
                "errorCode=" + errorCode +
                ", message='" + message +
                "', internalMessage=" + internalMessage +
                '}';
    }




}
