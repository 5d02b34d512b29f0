/*
 * Receives the result of the SettingsRequest queued by AdSetting.refreshSettings and applies it to
 * that AdSetting. Both callbacks clear fetching first so a later refresh can run. A response with
 * blackDeviceFlag 1 only marks the device and returns, leaving config and lastUpdateTime
 * untouched. Otherwise the new config replaces the old one, and its fetch time and serialized form
 * are persisted for the next AdSetting constructor to load. The refresh and sampling switches are
 * then reapplied.
 */
package com.vallania.sdk.base.common.setting;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.text.TextUtils;

import com.vallania.sdk.base.common.SdkUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefsKeys;
import com.vallania.sdk.base.common.prefs.PrefsWriter;
import com.vallania.sdk.base.manager.ServerTimeProvider;
import com.vallania.sdk.base.manager.SharedLocks;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.SettingsConfig;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.flow.config.FlowConfigManager;
import com.vallania.sdk.track.TrackManager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class SettingsListener implements DravivanRequest.Listener {

	public final AdSetting manager;

	public SettingsListener(AdSetting manager) {
		this.manager = manager;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, error);
		manager.fetching = false;
	}

	@Override
	public void onSuccessResponse(Object result) {
		SettingsConfig response = (SettingsConfig) result;
		VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, response);
		manager.fetching = false;

		if (response == null) {
			return;
		}

		if (response.blackDeviceFlag == 1) {
			AdSetting.setBlackDevice(true);
			return;
		}

		// Clearing here ends any earlier freeze as soon as the server stops flagging the device.
		AdSetting.setBlackDevice(false);

		// Keep the previous settings to compare the flow version
		final SettingsConfig oldSettings = manager.config;

		// Always use the new settings
		manager.config = response;

		// Loads the shared lock holder before reading the server time
		ReentrantReadWriteLock lock = SharedLocks.lock;
		// Stored in server time because refreshSettings checks expiry against ServerTimeProvider,
		// not the device clock.
		PrefsWriter.write(PrefsKeys.lastUpdateTime, ServerTimeProvider.instance.now());
		PrefsWriter.write(PrefsKeys.settingsCache, SettingsConfig.serialize(response));

		if (manager.config.refreshFlag == 1) {
			SdkUtils.instance.refresh();
		}

		// 日志点开关
		TrackManager tracker = TrackManager.getInstance();
		double sampleRate = manager.config.sampleRate;
		if (Math.random() > Math.min(1.0, Math.max(0.0, sampleRate))) {
			tracker.shouldSendEvent = false;
		} else {
			tracker.shouldSendEvent = true;
		}
		VallaniaLog.log(CUSTOM, " Metrics track should send event=" + tracker.shouldSendEvent);

		// Compared against the replaced config, so the flow config is pushed right after a fetch
		// only when the version actually changed.
		if (!TextUtils.equals(oldSettings.flowVersion, response.flowVersion)) {
			VallaniaLog.log(CUSTOM, " check update settings, ad flow version changed, request new");
			FlowConfigManager.instance.update(response.flowVersion, response.flowConfig);
		} else {
			VallaniaLog.log(CUSTOM, " check update settings, ad flow version not changed");
		}
	}

}
