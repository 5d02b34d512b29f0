package com.vallania.sdk.base.common.download;

/**
 * The task a download request is assigned to.
 */
public interface RequestHandle {
}
