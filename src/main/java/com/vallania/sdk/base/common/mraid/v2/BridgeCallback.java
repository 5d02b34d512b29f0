package com.vallania.sdk.base.common.mraid.v2;

/**
 * Receiver of the MRAID commands a bridge parses (implemented by MraidBridgeHandler).
 */
public interface BridgeCallback {
}
