package com.vallania.sdk.base.common;

import androidx.annotation.Keep;

@Keep
public class DravivanConstant {

	/**
	 * all video format ad: mute state
	 */
	public static final int VIDEO_PLAY_MUTE = 0;
	public static final int VIDEO_PLAY_NOT_MUTE = 1;
	/**
	 * -1 means no mute preference was set, as distinct from 0 (muted) and 1 (not muted).
	 */
	public static final int VIDEO_PLAY_MUTE_NOT_SET = -1;

	/**
	 * auto load new ad trigger by
	 */
	public static final int AUTO_LOAD_TRIGGER_SHOW = 0;
	public static final int AUTO_LOAD_TRIGGER_CLOSE = 1;

	public static final int AUTO_LOAD_TRIGGER_ENDCARD_SHOW = 2;
	
}
