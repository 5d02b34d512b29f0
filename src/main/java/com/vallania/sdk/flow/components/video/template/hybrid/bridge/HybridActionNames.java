package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

/**
 * Maps hybrid action codes to their action names.
 */
public abstract class HybridActionNames {

    public static String actionName(int code) {
        switch (code) {
            case 1:
                return "ctaPop";
            case 2:
                return "secConfirmation";
            default:
                // Codes other than 1 and 2 throw NullPointerException, since `throw null` throws
                // that.
                throw null;
        }
    }

}
