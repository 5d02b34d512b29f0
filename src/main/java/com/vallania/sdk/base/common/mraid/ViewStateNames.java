/*
 * Maps the integer view states used with setViewState to display names, from 1 Loading to 5
 * Hidden. Any other value gives the string "null", not a null reference.
 */
package com.vallania.sdk.base.common.mraid;

public abstract class ViewStateNames {
    public static String stateName(int state) {
        switch (state) {
            case 1:
                return "Loading";
            case 2:
                return "Default";
            case 3:
                return "Expanded";
            case 4:
                return "Resized";
            case 5:
                return "Hidden";
            default:
                return "null";
        }
    }
}
