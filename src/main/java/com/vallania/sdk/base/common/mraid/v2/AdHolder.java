package com.vallania.sdk.base.common.mraid.v2;

import com.vallania.sdk.base.common.banner.AdWebViewListener;

/**
 * The listeners of one MRAID ad view, shared by its managers. Both are cleared on destroy.
 */
public final class AdHolder {
    public AdWebViewListener listener;
    public ChainedCloseListener closeListener;
}
