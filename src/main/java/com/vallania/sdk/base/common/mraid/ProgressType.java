package com.vallania.sdk.base.common.mraid;

/**
 * Direction of a CountdownView's progress: COUNT fills up from 0, COUNT_BACK empties from 100.
 */
public enum ProgressType {
    COUNT,
    COUNT_BACK
}
