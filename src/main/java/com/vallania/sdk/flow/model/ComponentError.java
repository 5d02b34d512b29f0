/*
 * Carries one error from a flow component: an integer code, a public message, an internal message
 * and an optional string map. The leading digit of the code gives its stage: 1 for init, 2 for
 * load, 3 for show and 4 for render. Constructors and static factories differ only in how the two
 * messages are built: the default text from getDefaultMessage, a caller's text, or the default
 * with a formatted suffix. Every field except extraInfo is final, so code and messages are fixed
 * once the object is built.
 */
package com.vallania.sdk.flow.model;

import androidx.annotation.Keep;

import java.util.Map;

@Keep
public class ComponentError {

    /**
     * public error code range [10000 - 19999]
     */
    public static final int INIT_FAILED_INVALID_CONFIGURATION = 10100;

    /**
     * init unknown error occurred
     */
    public static final int INIT_FAILED_INTERNAL_ERROR = 10101;
    /**
     * load error code range [20000 - 29999]
     */

    /**
     * load failed unitId is empty
     */
    public static final int LOAD_FAILED_EMPTY_UNIT_ID = 20100;

    /**
     * load failed SDK not initialized
     */
    public static final int LOAD_FAILED_SDK_NOT_INITIALIZED = 20101;

    /**
     * load failed Ad is already loading
     */
    public static final int LOAD_FAILED_IS_LOADING = 20102;

    /**
     * load failed bid token is empty
     */
    public static final int LOAD_FAILED_BID_TOKEN_EMPTY = 20103;

    /**
     * load failed time out
     */
    public static final int LOAD_FAILED_TIME_OUT = 20104;

    /**
     * load failed no ad fill
     */
    public static final int LOAD_FAILED_NO_FILL = 20105;

    /**
     * load failed unknown error occurred
     */
    public static final int LOAD_FAILED_INTERNAL_ERROR = 20106;

    /**
     * load failed placement not found or inactive
     */
    public static final int LOAD_FAILED_PLACEMENT_NOT_FOUND = 20107;

    /**
     * load failed network error
     */
    public static final int LOAD_FAILED_NETWORK_ERROR = 20108;

    /**
     * load failed: current frequent request exceptions
     */
    public static final int LOAD_FAILED_FREQUENT_REQUEST_EXCEPTION = 20109;

    /**
     * load failed: black device
     */
    public static final int LOAD_FAILED_BLACK_DEVICE = 20110;

    /**
     * load failed: component time out
     */
    public static final int LOAD_FAILED_COMPONENT_TIME_OUT = 20111;

    /**
     * load failed: user set doNotTrack
     */
    public static final int LOAD_FAILED_NOT_TRACK_STATUS = 20112;

    /**
     * load failed: Too many tasks, reduce concurrency
     */
    public static final int LOAD_FAILED_TOO_MANY_TASKS = 20113;

    /**
     * load failed: Too short
     */
    public static final int LOAD_FAILED_TOO_SHORT = 20114;

    /**
     * load failed Ad response error
     */
    public static final int LOAD_FAILED_AD_RESPONSE_ERROR = 20115;

    /**
     * load failed ad response verify failed
     */
    public static final int LOAD_FAILED_AD_RESPONSE_VERIFY = 20116;

    /**
     * load failed: component scene timeout
     */
    public static final int LOAD_FAILED_COMPONENT_SCENE_TIMEOUT = 20117;

    /**
     * asset download connection error
     */
    public static final int LOAD_FAILED_ASSET_DOWNLOAD_CONNECTION = 20118;
    /**
     * asset download server error
     */
    public static final int LOAD_FAILED_ASSET_DOWNLOAD_SERVER = 20119;

    /**
     * asset download file error
     */
    public static final int LOAD_FAILED_ASSET_DOWNLOAD_FILE = 20120;

    /**
     * asset download Exception
     */
    public static final int LOAD_FAILED_ASSET_DOWNLOAD_EXCEPTION = 20121;

    /**
     * asset download field invalid
     */
    public static final int LOAD_FAILED_ASSET_DOWNLOAD_FIELD_INVALID = 20122;

    /**
     * adflow config error
     */
    public static final int LOAD_FAILED_ADFLOW_CONFIG = 20123;

    /**
     * component not found
     */
    public static final int LOAD_FAILED_COMPONENT_NOT_FOUND = 20124;

    /**
     * placement pricing type error
     */
    public static final int LOAD_FAILED_PLACEMENT_PRICING_TYPE_ERROR = 20125;

    /**
     * platform mismatch
     */
    public static final int LOAD_FAILED_PLATFORM_MISMATCH = 20126;

    /**
     * ip count limit
     */
    public static final int LOAD_FAILED_IP_COUNT_LIMIT = 20127;

    /**
     * bundle mismatch
     */
    public static final int LOAD_FAILED_BUNDLE_MISMATCH = 20128;

    /**
     * thread pool rejected
     */
    public static final int LOAD_FAILED_THREAD_POOL_REJECTED = 20129;

    /**
     * dns cannot resolve host
     */
    public static final int LOAD_FAILED_DNS_UNKNOWN_HOST = 20130;

    /**
     * Bidding result not found
     */
    public static final int LOAD_FAILED_BIDDING_RESULT_NOT_FOUND = 20131;

    /**
     * server rejected the request
     */
    public static final int LOAD_FAILED_SERVER_REJECTED = 20132;




    /**
     * show error code range [30000 - 39999]
     */

    /**
     * show failed current ad is showing
     */
    public static final int SHOW_FAILED_AD_IS_SHOWING = 30100;

    /**
     * show failed ad not ready
     */
    public static final int SHOW_FAILED_AD_NOT_READY = 30101;

    /**
     * show failed unknown error occurred
     */
    public static final int SHOW_FAILED_INTERNAL_ERROR = 30102;
    /**
     * Shares the show range with the codes above; create(30104) gets the message "show failed
     * network unreachable" from getDefaultMessage.
     */
    public static final int SHOW_FAILED_NETWORK_UNREACHABLE = 30104;
    /**
     * getDefaultMessage gives this code the text "show failed activity not found or already
     * destroyed".
     */
    public static final int SHOW_FAILED_MISSING_ACTIVITY = 30105;

    /**
     * Like the other show codes below that have no doc comment, its default text comes from the
     * switch case of the same name in getDefaultMessage.
     */
    public static final int SHOW_FAILED_AD_INVALID = 30106;

    public static final int SHOW_FAILED_VIDEO_PLAY_FAIL = 30107;

    /**
     * Show-range counterpart of LOAD_FAILED_SDK_NOT_INITIALIZED (20101); its text is "show failed
     * sdk not initialized".
     */
    public static final int SHOW_FAILED_SDK_NOT_INITIALIZED = 30108;

    public static final int SHOW_FAILED_DISPLAY_FAILED = 30109;

    /**
     * A separate code from SHOW_FAILED_AD_NOT_READY (30101); its default text is "show failed ad
     * not is ready".
     */
    public static final int SHOW_FAILED_AD_NOT_IS_READY = 30110;

    public static final int SHOW_FAILED_MISS_NATIVE_VIEW = 30111;

    /**
     * Its default text is "Ad id not match", without the "show failed" prefix most show codes
     * carry, so matching logs on that prefix misses it.
     */
    public static final int SHOW_FAILED_AD_ID_NOT_MATCH = 30112;

    /**
     * Its default text, "Dravivan ids is null", also lacks the "show failed" prefix.
     */
    public static final int SHOW_FAILED_DRAVIVAN_IDS_NULL = 30113;

    /**
     * Default text "Ad match but not ready", again without the "show failed" prefix.
     */
    public static final int SHOW_FAILED_AD_MATCH_BUT_NOT_READY = 30114;

    /**
     * A different code from CODE_WEBVIEW_RENDER_FAIL (40003); this one's text is "show failed
     * render fail".
     */
    public static final int SHOW_FAILED_RENDER_FAIL = 30115;


    /**
     * render pre-error code range [40000 - 49999]
     */

    /**
     * show failed received error
     */
    public static final int CODE_WEBVIEW_RECEIVED_ERROR = 40000;

    /**
     * render process gone error
     */
    public static final int CODE_RENDER_PROCESS_GONE = 40001;

    /**
     * show failed load webview timeout error
     */
    public static final int CODE_LOAD_WEBVIEW_TIMEOUT = 40002;

    /**
     * show failed webview render error
     */
    public static final int CODE_WEBVIEW_RENDER_FAIL = 40003;

    /**
     * show failed webview unload error
     */
    public static final int CODE_WEBVIEW_UNLOAD = 40004;

    /**
     * show failed ad type invalid
     */
    public static final int SHOW_FAILED_AD_TYPE_INVALID = 40005;

    /**
     * show failed app context is null
     */
    public static final int SHOW_FAILED_APP_CONTEXT_IS_NULL = 40006;

    /**
     * show failed application launch failed
     *
     */
    public static final int SHOW_FAILED_APP_LAUNCH_FAILED = 40007;

    /**
     * component context is null
     */
    public static final int COMPONENT_CONTEXT_IS_NULL = 40008;
    /**
     * show failed webview heartbeat lost
     */
    public static final int CODE_WEBVIEW_HEARTBEAT_LOST = 40009;


    /**
     * error msg
     */
    private final String message;
    /**
     * The empty string from both public constructors and so from create, createFormatMsg and
     * createCustomMsg; only createCustomInternalMsg and createWithExtra fill it.
     */
    private final String internalMessage;
    /**
     * No range check is made, so any int is accepted; a code with no case still gets a message
     * through the default branch of getDefaultMessage.
     */
    private final int errorCode;
    /**
     * Null unless createWithExtra set it; the caller's map is stored by reference, and
     * getExtraInfo returns that same reference.
     */
    private Map<String, String> extraInfo;





    /**
     * Example: new ComponentError(20105) gets the message "load failed no ad fill" and an empty
     * internal message.
     */
    public ComponentError(int errorCode) {
        this.errorCode = errorCode;
        this.message = ComponentError.getDefaultMessage(errorCode);
        this.internalMessage = "";
    }

    /**
     * The message is used as given, with no default text added, and may be null.
     */
    public ComponentError(int errorCode, String message){
        this.errorCode = errorCode;
        this.message = message;
        this.internalMessage = "";
    }

    /**
     * Private, so the internal message can only be set through createCustomInternalMsg and
     * createWithExtra.
     */
    private ComponentError(int errorCode, String message, String internalMessage) {
        this.errorCode = errorCode;
        this.message = message;
        this.internalMessage = internalMessage;
    }

    /**
     * create custom message error
     */
    public static ComponentError createFormatMsg(int errorCode, String msgFormat, Object... args) {
        String defMsg = ComponentError.getDefaultMessage(errorCode);
        // String.format throws IllegalFormatException when the arguments do not fit the format.
        // Example: code 20104 with format "after %d ms" and argument 3000 gives "load failed time
        // out - after 3000 ms".
        String customMsg = String.format(msgFormat, args);
        return new ComponentError(errorCode, defMsg + " - " + customMsg);
    }

    /**
     * create custom internal message error
     */
    public static ComponentError createCustomInternalMsg(int errorCode, String internalMsg) {
        String defMsg = ComponentError.getDefaultMessage(errorCode);
        // The public message stays the default and the caller's detail goes only to
        // internalMessage. The executor uses this with LOAD_FAILED_INTERNAL_ERROR, so its message
        // reads "load failed unknown error occurred" while the component name and cause sit in
        // internalMessage.
        return new ComponentError(errorCode, defMsg, internalMsg);
    }

    /**
     * create custom message error
     */
    public static ComponentError createCustomMsg(int errorCode, String internalMsg) {
        // The given text becomes the public message, replacing the default, and internalMessage is
        // left empty.
        return new ComponentError(errorCode, internalMsg);
    }



    /**
     * create error with extra info
     */
    public static ComponentError createWithExtra(int errorCode, String internalMsg, Map<String, String> extraInfo) {
        ComponentError error = new ComponentError(errorCode, getDefaultMessage(errorCode), internalMsg);
        // Same two messages as createCustomInternalMsg, plus the map; see extraInfo for how the
        // map is held.
        error.extraInfo = extraInfo;
        return error;
    }

    /**
     * create default message error
     */
    public static ComponentError create(int errorCode) {
        String defMsg = ComponentError.getDefaultMessage(errorCode);
        // Gives the same result as the one-argument constructor.
        return new ComponentError(errorCode, defMsg);

    }
    public static String getDefaultMessage(int errorCode) {
        String errorMsg;
        // A plain switch over the constants that reads and writes no state, so any thread may call
        // it.
        switch (errorCode) {
            case INIT_FAILED_INVALID_CONFIGURATION:
                errorMsg = "app key is empty";
                break;
            case INIT_FAILED_INTERNAL_ERROR:
                errorMsg = "init unknown error occurred";
                break;
            case LOAD_FAILED_EMPTY_UNIT_ID:
                errorMsg = "load failed unitId is empty";
                break;
            case LOAD_FAILED_SDK_NOT_INITIALIZED:
                errorMsg = "load failed SDK not initialized";
                break;
            case LOAD_FAILED_IS_LOADING:
                errorMsg = "load failed Ad is already loading";
                break;
            case LOAD_FAILED_BID_TOKEN_EMPTY:
                errorMsg = "load failed bid token is empty";
                break;
            case LOAD_FAILED_TIME_OUT:
                errorMsg = "load failed time out";
                break;
            case LOAD_FAILED_NO_FILL:
                errorMsg = "load failed no ad fill";
                break;
            case LOAD_FAILED_INTERNAL_ERROR:
                errorMsg = "load failed unknown error occurred";
                break;
            case LOAD_FAILED_PLACEMENT_NOT_FOUND:
                errorMsg = "load failed placement not found or inactive";
                break;
            case LOAD_FAILED_NETWORK_ERROR:
                errorMsg = "load failed network error";
                break;
            case LOAD_FAILED_FREQUENT_REQUEST_EXCEPTION:
                errorMsg = "load failed: current frequent request exceptions";
                break;
            case LOAD_FAILED_BLACK_DEVICE:
                errorMsg = "load failed: black device";
                break;
            case LOAD_FAILED_COMPONENT_TIME_OUT:
                errorMsg = "load failed: component time out";
                break;
            case LOAD_FAILED_NOT_TRACK_STATUS:
                errorMsg = "load failed: user set doNotTrack";
                break;
            case LOAD_FAILED_TOO_MANY_TASKS:
                errorMsg = "load failed: Too many tasks, reduce concurrency";
                break;
            case LOAD_FAILED_TOO_SHORT:
                errorMsg = "load failed: Too short";
                break;
            case LOAD_FAILED_AD_RESPONSE_ERROR:
                errorMsg = "load failed: parse ad response error";
                break;
            case LOAD_FAILED_AD_RESPONSE_VERIFY:
                errorMsg = "load failed ad response verify failed";
                break;
            case LOAD_FAILED_COMPONENT_SCENE_TIMEOUT:
                errorMsg = "load failed: component scene timeout";
                break;
            case LOAD_FAILED_ASSET_DOWNLOAD_CONNECTION:
                errorMsg = "load failed asset download connection error";
                break;
            case LOAD_FAILED_ASSET_DOWNLOAD_SERVER:
                errorMsg = "load failed asset download server error";
                break;
            case LOAD_FAILED_ASSET_DOWNLOAD_FILE:
                errorMsg = "load failed asset download file error";
                break;
            case LOAD_FAILED_ASSET_DOWNLOAD_EXCEPTION:
                errorMsg = "load failed asset download exception";
                break;
            case LOAD_FAILED_ASSET_DOWNLOAD_FIELD_INVALID:
                errorMsg = "load failed asset download field invalid";
                break;
            case LOAD_FAILED_ADFLOW_CONFIG:
                errorMsg = "load failed adflow config error";
                break;
            case LOAD_FAILED_COMPONENT_NOT_FOUND:
                errorMsg = "load failed component not found";
                break;
            case LOAD_FAILED_PLACEMENT_PRICING_TYPE_ERROR:
                errorMsg = "load failed placement pricing type error";
                break;
            case LOAD_FAILED_PLATFORM_MISMATCH:
                errorMsg = "load failed platform mismatch";
                break;
            case LOAD_FAILED_IP_COUNT_LIMIT:
                errorMsg = "load failed ip count limit";
                break;
            case LOAD_FAILED_BUNDLE_MISMATCH:
                errorMsg = "load failed bundle mismatch";
                break;
            case LOAD_FAILED_THREAD_POOL_REJECTED:
                errorMsg = "load failed thread pool rejected";
                break;
            case LOAD_FAILED_DNS_UNKNOWN_HOST:
                errorMsg = "load failed dns unknown host";
                break;
            case LOAD_FAILED_BIDDING_RESULT_NOT_FOUND:
                errorMsg = "load failed bidding result not found";
                break;
            case LOAD_FAILED_SERVER_REJECTED:
                errorMsg = "load failed server rejected";
                break;

            case SHOW_FAILED_AD_IS_SHOWING:
                errorMsg = "show failed current ad is showing";
                break;
            case SHOW_FAILED_AD_NOT_READY:
                errorMsg = "show failed ad not ready";
                break;
            case SHOW_FAILED_INTERNAL_ERROR:
                errorMsg = "show failed unknown error occurred";
                break;
            case SHOW_FAILED_NETWORK_UNREACHABLE:
                errorMsg = "show failed network unreachable";
                break;
            case SHOW_FAILED_MISSING_ACTIVITY:
                errorMsg = "show failed activity not found or already destroyed";
                break;
            case SHOW_FAILED_AD_INVALID:
                errorMsg = "show failed ad invalid";
                break;
            case SHOW_FAILED_VIDEO_PLAY_FAIL:
                errorMsg = "show failed video play fail";
                break;
            case SHOW_FAILED_SDK_NOT_INITIALIZED:
                errorMsg = "show failed sdk not initialized";
                break;
            case SHOW_FAILED_DISPLAY_FAILED:
                errorMsg = "show failed display failed";
                break;
            case SHOW_FAILED_AD_NOT_IS_READY:
                errorMsg = "show failed ad not is ready";
                break;
            case SHOW_FAILED_MISS_NATIVE_VIEW:
                errorMsg = "show failed miss ad view for native";
                break;
            case SHOW_FAILED_AD_ID_NOT_MATCH:
                errorMsg = "Ad id not match";
                break;
            case SHOW_FAILED_DRAVIVAN_IDS_NULL:
                errorMsg = "Dravivan ids is null";
                break;
            case SHOW_FAILED_AD_MATCH_BUT_NOT_READY:
                errorMsg = "Ad match but not ready";
                break;
            case SHOW_FAILED_RENDER_FAIL:
                errorMsg = "show failed render fail";
                break;

            // Render-range codes keep the "show failed" wording in their text, so the message
            // alone does not tell the show and render ranges apart; only the code does.
            case CODE_WEBVIEW_RECEIVED_ERROR:
                errorMsg = "show failed received error";
                break;
            case CODE_RENDER_PROCESS_GONE:
                errorMsg = "show failed render process gone error";
                break;

            case CODE_LOAD_WEBVIEW_TIMEOUT:
                errorMsg = "show failed load webview timeout error";
                break;

            case CODE_WEBVIEW_RENDER_FAIL:
                errorMsg = "show failed webview render error";
                break;

            case CODE_WEBVIEW_UNLOAD:
                errorMsg = "show failed webview unload error";
                break;
            case CODE_WEBVIEW_HEARTBEAT_LOST:
                errorMsg = "show failed webview heartbeat lost";
                break;
            // Any code without a case gets this text. That covers values outside all ranges and
            // the defined codes 40005 through 40008, so create(40006) has the message "Unknown
            // error".
            default:
                errorMsg = "Unknown error";
                break;
        }
        return errorMsg;
    }



    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Every switch branch assigns a string, so messages built from getDefaultMessage are never
     * null; the two-argument constructor and createCustomMsg can store null.
     */
    public String getMessage() {
        return message;
    }

    public String getInternalMessage() {
        return internalMessage;
    }

    /**
     * Returns null for every error not built by createWithExtra.
     */
    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    @Override
    public String toString() {
        // extraInfo is left out, and internalMessage is printed without quotes, so an empty one
        // shows as internalMessage= followed directly by the closing brace.
        return "ComponentError{" +
                "errorCode=" + errorCode +
                ", message='" + message + '\'' +
                ", internalMessage=" + internalMessage +
                '}';
    }
}
