/*
 * Answers privacy questions for the SDK: whether GDPR consent is given, whether private data may
 * be sent, and several tri-state readings where -1 means unknown, 0 no and 1 yes. Answers combine
 * values set through VallaNiaAds, in-memory or stored values in AuthorityManager and PrefKeys, and
 * TCF data in the public consentInfo field. These are weighed against flags in the server settings
 * response. While consentInfo is null or its tcString is empty, the instance methods act as if no
 * TC string exists.
 */
package com.vallania.sdk.base.manager;

import android.text.TextUtils;

import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.authority.AuthorityManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.TcfManager;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;

public final class GdprConsentChecker {

    public TcfManager consentInfo;

    /**
     * Any exception from the VallaNiaAds queries reads as unknown (-1).
     */
    public static int getGdprConsentState() {
        try {
            if (!VallaNiaAds.isGDPRConsentSet()) {
                return -1;
            } else {
                return VallaNiaAds.isGDPRConsent() ? 1 : 0;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public static int getStoredIntConsent() {
        try {
            // The in-memory AuthorityManager value wins over the stored preference, and only when
            // both are absent is the result -1. Any level other than 1, such as 2, gives 0.
            if (AuthorityManager.getInstance().coppaStatus == null && !PrefKeys.coppaStatus.hasValue()) {
                return -1;
            } else {
                int level = AuthorityManager.getInstance().coppaStatus != null ? AuthorityManager.getInstance().coppaStatus : PrefKeys.coppaStatus.getValue();
                return level == 1 ? 1 : 0;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public static int getStoredBooleanConsent() {
        try {
            // Uses the same precedence as getStoredIntConsent, applied to doNotSell: true gives 1
            // and false gives 0.
            if (AuthorityManager.getInstance().doNotSell == null && !PrefKeys.doNotSell.hasValue()) {
                return -1;
            } else {
                return (AuthorityManager.getInstance().doNotSell != null ? AuthorityManager.getInstance().doNotSell : PrefKeys.doNotSell.getValue()) ? 1 : 0;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public final boolean isGdprAgree() {
        try {
            try {
                AppSettingManager settingManager = SettingsHolder.appSettingManager;
                int gdprEnabled = settingManager.response == null ? 0 : settingManager.response.dynamicGdprOpen;
                // This stage runs only when the server enables dynamic GDPR and the SDK reports
                // status 2, and its answer is final. isGdprArea 1 gives false, and an inactive
                // TCF-consent flag gives false; otherwise agreement needs a nonempty TC string
                // with gdprAgreed true. A null response leaves gdprEnabled at 0 and skips the
                // stage.
                if (gdprEnabled == 1 && VallaNiaAds.getGdprStatus() == 2) {
                    int gdprBlocked = settingManager.response == null ? -1 : settingManager.response.isGdprArea;
                    if (gdprBlocked == 1) {
                        return false;
                    } else {
                        boolean consentRequired = settingManager.response != null && settingManager.response.gdprtTcfTConsentFActive == 1;
                        if (!consentRequired) {
                            return false;
                        } else {
                            String tcString = this.consentInfo == null ? "" : (this.consentInfo.tcString == null ? "" : this.consentInfo.tcString);
                            return !TextUtils.isEmpty(tcString) ? (this.consentInfo == null ? true : this.consentInfo.gdprAgreed) : false;
                        }
                    }
                }
            } catch (Exception e) {
                // The exception is only logged, and evaluation falls through to the later stages.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> isGdprAgree 1 Failed: " + e);
            }

            AppSettingManager settingManager = SettingsHolder.appSettingManager;
            // With no response, cmpMode is 2 and this override is skipped. Plan 3 makes
            // privacyIabAgrees the whole answer, with 1 meaning agree.
            int cmpMode = settingManager.response == null ? 2 : settingManager.response.privacyIabPlan;
            if (cmpMode == 3) {
                int cmpAgreeOverride = settingManager.response == null ? 1 : settingManager.response.privacyIabAgrees;
                return cmpAgreeOverride == 1;
            }

            Boolean metaGdprAgree = null;
            String tcString = this.consentInfo == null ? "" : (this.consentInfo.tcString == null ? "" : this.consentInfo.tcString);
            if (!TextUtils.isEmpty(tcString)) {
                metaGdprAgree = this.consentInfo == null ? true : this.consentInfo.gdprAgreed;
            }

            Boolean sdkAgree = null;
            if (VallaNiaAds.isGDPRConsentSet()) {
                try {
                    sdkAgree = VallaNiaAds.isGDPRConsent();
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> isGdprAgree 2 Failed: " + e);
                }
            }

            // When the SDK flag says no but the TC string says yes, gdprtTcfTConsentFActive
            // decides, and it defaults to agree without a response: sdkAgree false, metaGdprAgree
            // true and a null response give true. Otherwise TCF beats the SDK flag, and with
            // neither source, gdprNoneActive decides, also defaulting to agree.
            if (sdkAgree != null && !sdkAgree && metaGdprAgree != null && metaGdprAgree) {
                int fallbackConsent = settingManager.response != null ? settingManager.response.gdprtTcfTConsentFActive : 1;
                return fallbackConsent == 1;
            } else if (metaGdprAgree != null) {
                return metaGdprAgree;
            } else if (sdkAgree != null) {
                return sdkAgree;
            } else {
                int defaultConsent = settingManager.response != null ? settingManager.response.gdprNoneActive : 1;
                return defaultConsent == 1;
            }
        } catch (Throwable e) {
            // Any throwable, such as one from a null settings manager, yields false.
            return false;
        }
    }

    public final boolean shouldSendPrivateInfo() {
        try {
            try {
                Integer storedValue = AuthorityManager.getInstance().coppaStatus;
                int gdprStatus = storedValue != null ? storedValue : PrefKeys.coppaStatus.getValue();
                // A coppaStatus of 1 blocks private data when there is no server response or
                // coppaPrivacyBlock is 1. Any other status, or an exception while reading it, goes
                // on to the GDPR check.
                if (gdprStatus == 1) {
                    AppSettingManager settingManager = SettingsHolder.appSettingManager;
                    if (settingManager.response == null) {
                        return false;
                    }
                    int sharePrivate = settingManager.response.coppaPrivacyBlock;
                    if (sharePrivate == 1) {
                        return false;
                    }
                }
            } catch (Exception exception) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> shouldSendPrivateInfo Failed: " + exception);
            }
            return isGdprAgree();
        } catch (Throwable e) {
            return false;
        }
    }

    public final int getGdprConsentLevel() {
        try {
            String tcString = this.consentInfo == null ? "" : (this.consentInfo.tcString == null ? "" : this.consentInfo.tcString);
            // TC string data takes precedence. Without it, the SDK's consent flag is used, and the
            // result is -1 when that flag was never set.
            if (!TextUtils.isEmpty(tcString)) {
                return this.consentInfo == null ? 1 : (this.consentInfo.gdprAgreed ? 1 : 0);
            } else {
                return !VallaNiaAds.isGDPRConsentSet() ? -1 : (VallaNiaAds.isGDPRConsent() ? 1 : 0);
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public final int getConsentFromMetadata() {
        try {
            String tcString = this.consentInfo == null ? "" : (this.consentInfo.tcString == null ? "" : this.consentInfo.tcString);
            // Reads only TCF data: -1 without a TC string, else 1 or 0 from gdprAgreed.
            return TextUtils.isEmpty(tcString) ? -1 : (this.consentInfo == null ? 1 : (this.consentInfo.gdprAgreed ? 1 : 0));
        } catch (Exception e) {
            return -1;
        }
    }

    /** whether the device's private data (e.g. the advertising id) may be sent */
    public final boolean isEnabled() {
        return shouldSendPrivateInfo();
    }
}
