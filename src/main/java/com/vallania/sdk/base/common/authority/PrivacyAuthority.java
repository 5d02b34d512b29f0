/*
 * Decides whether ad requests are blocked for privacy by combining stored user flags with server
 * settings, and provides a lazily created singleton.
 */
package com.vallania.sdk.base.common.authority;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PreferenceKeys;
import com.vallania.sdk.base.common.setting.AppSettingHolder;

public final class PrivacyAuthority extends AuthorityState {

    public static volatile PrivacyAuthority instance;

    /**
     * Double-checked locking on the volatile field creates only one instance, even when the first
     * calls come concurrently.
     */
    public static PrivacyAuthority getInstance() {
        if (instance == null) {
            synchronized (PrivacyAuthority.class) {
                if (instance == null) {
                    instance = new PrivacyAuthority();
                }
            }
        }
        return instance;
    }
    public static boolean isRequestBlockedByPrivacy() {
        final boolean spDntStatus = (boolean) PreferenceKeys.notTrackStatus.getValue();
        final boolean spCoppaStatus = (Integer) PreferenceKeys.coppaStatus.getValue() == 1;
        final boolean settingDntBlock = AppSettingHolder.manager.settings.dntBlock == 1;
        final boolean settingCoppaBlock = AppSettingHolder.manager.settings.coppaBlock == 1;
        // && binds tighter than ||: a request is blocked when stored notTrackStatus is true and
        // dntBlock is 1, or when stored coppaStatus is 1 and coppaBlock is 1. For example,
        // notTrackStatus true with dntBlock 0 but coppaStatus 1 with coppaBlock 1 gives true.
        final boolean blockRequestByPrivacy = spDntStatus && settingDntBlock || spCoppaStatus && settingCoppaBlock;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                " blockRequestByPrivacy ="
                        + blockRequestByPrivacy
                        + " spDntStatus="
                        + spDntStatus
                        + " spCoppaStatus="
                        + spCoppaStatus
                        + " settingDntBlock="
                        + settingDntBlock
                        + " settingCoppaBlock="
                        + settingCoppaBlock
        );

        return blockRequestByPrivacy;
    }

}
