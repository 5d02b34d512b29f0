/*
 * Keeps the current SettingsConfig, loaded from the prefs cache at construction, and uses
 * persisted prefs to decide three things: whether to refetch the settings, whether the device is
 * in a black-device freeze, and whether ad requests are blocked after repeated failures.
 * refreshSettings queues a SettingsRequest only when the device is not frozen, no fetch is in
 * flight and the cached settings have outlived validHours. SettingsListener then clears fetching
 * and replaces config. Each refresh also reapplies the flow config, the refresh flag and the event
 * sampling choice from whatever config is current. recordRequestFail and shouldBlockRequest share
 * the requestFailTimes counter and the requestFailTime stamp.
 */
package com.vallania.sdk.base.common.setting;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;
import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;

import android.content.Context;

import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.SdkUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.paramter.CommonRequest;
import com.vallania.sdk.base.common.prefs.PrefsKeys;
import com.vallania.sdk.base.common.prefs.PrefsWriter;
import com.vallania.sdk.base.manager.ServerTimeProvider;
import com.vallania.sdk.base.manager.SharedLocks;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.SettingsConfig;
import com.vallania.sdk.base.network.SettingsRequest;
import com.vallania.sdk.flow.config.FlowConfigManager;
import com.vallania.sdk.track.TrackManager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class AdSetting {

	/**
	 * Set just before the request is queued and cleared by SettingsListener on both success and
	 * error, so repeated refreshSettings calls do not queue a second fetch while one is pending.
	 */
	public volatile boolean fetching;

	public SettingsConfig config;

	public AdSetting() {
		config = SettingsConfig.parse((String) PrefsKeys.settingsCache.get());
	}

	public void refreshSettings() {
		if (isBlackDevice()) {
			VallaniaLog.log(CUSTOM, " check update settings, is black device, return");
		} else {
			if (fetching) {
				VallaniaLog.log(CUSTOM, " check update settings, is fetching, return");
			} else {
				Long timeMillis = (Long) PrefsKeys.lastUpdateTime.get();
				// Example: validHours 24 gives 86,400,000 ms, so a fetch is due once server time
				// reaches lastUpdateTime plus one day.
				long validDuration = config.validHours * 3600 * 1000L;
				long validTime = timeMillis + validDuration;
				// Loads the shared lock holder before reading the server time
				ReentrantReadWriteLock lock = SharedLocks.lock;
				if (validTime <= ServerTimeProvider.instance.now()) {
					Context context = ContextHolder.getInstance().getContext();
					CommonRequest params = new CommonRequest(CommonConstants.getAppSetting());
					params.addQuery("k", MetadataHolder.instance.appInfo.appKey);
					params.addBody("ad_flow_version", config.flowVersion);
					VallaniaLog.log(CUSTOM, " check update settings, start fetching");
					SettingsRequest request = new SettingsRequest(context, params, new SettingsListener(this));
					fetching = true;
					Networking.getCampaginRequestQueue(context).add(request);
				} else {
					VallaniaLog.log(CUSTOM, " check update settings, current time less than validTime, not expired");
				}
			}
		}

		if (config != null) {
			FlowConfigManager.instance.update(config.flowVersion, config.flowConfig);

			// 刷新开关
			if (config.refreshFlag == 1) {
				SdkUtils.instance.refresh();
			}

			// 日志开关
			TrackManager tracker = TrackManager.getInstance();
			double sampleRate = this.config.sampleRate;
			// sampleRate is clamped to 0..1 and compared with a fresh random draw. A rate of 0.2
			// enables sending on about one refresh in five, a rate of 1 or more always enables it,
			// and the choice is redrawn on every refresh.
			if (Math.random() > Math.min(1.0, Math.max(0.0, sampleRate))) {
				tracker.shouldSendEvent = false;
			} else {
				tracker.shouldSendEvent = true;
			}
			VallaniaLog.log(CUSTOM, " Metrics track should send event=" + tracker.shouldSendEvent);
		}
	}

	public boolean isBlackDevice() {
		String tag = " checkBlackDevice, ";
		try {
			boolean isBlackDevice = (Boolean) PrefsKeys.blackDevice.get();
			if (isBlackDevice) {
				Long blackDeviceTime = (Long) PrefsKeys.blackDeviceTime.get();
				VallaniaLog.log(CUSTOM, tag + "blackDeviceTime =" + blackDeviceTime
						+ " blackDeviceFreezeDurationConfig=" + config.blackDeviceFreezeHours);
				// The difference is absolute, so a clock set backwards also counts. With 12 freeze
				// hours the flag clears once 43,200,000 ms separate now from the stored time.
				if (Math.abs(System.currentTimeMillis() - blackDeviceTime) >= config.blackDeviceFreezeHours * 3600 * 1000L) {
					AdSetting.setBlackDevice(false);
					isBlackDevice = false;
				}
			}

			VallaniaLog.log(CUSTOM, tag + "isBlackDevice=" + isBlackDevice);
			return isBlackDevice;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean shouldBlockRequest() {
		String tag = " checkRequestFailTimes, ";
		try {
			int noFillMaxCount = config.noFillMaxCount;
			if (noFillMaxCount <= 0) {
				VallaniaLog.log(CUSTOM, tag + "ad blocking not enabled");
				return false;
			}

			int currentRequestAdFailTimes = (Integer) PrefsKeys.requestFailTimes.get();
			VallaniaLog.log(CUSTOM, tag + "noFillMaxCount=" + noFillMaxCount + " currentRequestAdFailTimes=" + currentRequestAdFailTimes);
			// Example: with noFillMaxCount 3 and blockHours 2, requests are blocked after the
			// third recorded failure until two hours pass from the stamped time. After that both
			// counters are reset and this call allows the request.
			if (currentRequestAdFailTimes >= noFillMaxCount) {
				Long firstRequestFailTime = (Long) PrefsKeys.requestFailTime.get();
				int blockHour = config.blockHours;
				boolean isCooling = Math.abs(System.currentTimeMillis() - firstRequestFailTime) >= blockHour * 3600 * 1000L;
				if (isCooling) {
					PrefsWriter.write(PrefsKeys.requestFailTimes, 0);
					PrefsWriter.write(PrefsKeys.requestFailTime, 0L);
					return false;
				} else {
					return true;
				}
			} else {
				VallaniaLog.log(CUSTOM, tag + "not reached");
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public void recordRequestFail() {
		String tag = " checkRequestFailTimes, ";
		try {
			int noFillMaxCount = config.noFillMaxCount;
			if (noFillMaxCount <= 0) {
				return;
			}

			int requestAdFailTimes = (Integer) PrefsKeys.requestFailTimes.get();
			int newRequestAdFailTimes = requestAdFailTimes + 1;
			VallaniaLog.log(CUSTOM, tag + "increase newRequestAdFailTimes = " + newRequestAdFailTimes);
			PrefsWriter.write(PrefsKeys.requestFailTimes, newRequestAdFailTimes);
			// Stamping on every failure at or past the limit moves requestFailTime forward, which
			// restarts the block window that shouldBlockRequest measures.
			if (newRequestAdFailTimes >= noFillMaxCount) {
				PrefsWriter.write(PrefsKeys.requestFailTime, System.currentTimeMillis());
			}
		} catch (Exception e) {
			VallaniaLog.log(CUSTOM_WITH_THROWABLE, " checkRequestFailTimes failed", e);
		}
	}

	/**
	 * Static so SettingsListener can set it from a server response. Clearing also zeroes the
	 * stored time, so a later freeze starts from a fresh stamp.
	 */
	public static void setBlackDevice(boolean blackDevice) {
		if (blackDevice) {
			PrefsWriter.write(PrefsKeys.blackDevice, Boolean.TRUE);
			PrefsWriter.write(PrefsKeys.blackDeviceTime, System.currentTimeMillis());
		} else {
			PrefsWriter.write(PrefsKeys.blackDevice, Boolean.FALSE);
			PrefsWriter.write(PrefsKeys.blackDeviceTime, 0L);
		}
	}

}
