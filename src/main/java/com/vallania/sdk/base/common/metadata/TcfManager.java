package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;

/**
 * Reads IAB TCF, US Privacy and GPP consent data from SharedPreferences
 * and derives the GDPR consent status from it.
 */
public final class TcfManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The instance of TcfManager.
     */
    public static final TcfManager instance = new TcfManager();
    public static final TcfManager INSTANCE = instance;

    public volatile SharedPreferences prefs;

    /**
     * The TCFv2 TC string stored in SharedPreferences.
     */
    public volatile String tcString;


    /**
     * The TCF policy version stored in SharedPreferences.
     */
    public volatile int policyVersion;

    /**
     * The cmp sdk version stored in SharedPreferences.
     */
    public volatile int cmpSdkVersion;


    /**
     * The cmp sdk id stored in SharedPreferences.
     */
    public volatile int cmpSdkId;

    /**
     * The gdprApplies stored in SharedPreferences.
     */
    public volatile int gdprApplies;

    /**
     * The Purpose Legitimate Interests stored in SharedPreferences.
     */
    public volatile String purposeLegitimateInterests;

    /**
     * The Purpose Consents stored in SharedPreferences.
     */
    public volatile String purposeConsents;

    /**
     * The Vendor Consents stored in SharedPreferences.
     */
    public volatile String vendorConsents;

    /**
     * The Vendor Legitimate Interests stored in SharedPreferences.
     */
    public volatile String vendorLegitimateInterests;

    /**
     * The USPrivacy stored in SharedPreferences.
     */
    public volatile String uspPrivacy;

    /**
     * The Gpp string stored in SharedPreferences.
     */
    public volatile String gppString;

    /**
     * The GppSid string stored in SharedPreferences.
     */
    public volatile String gppSid;

    /**
     * Whether GDPR consent is considered granted.
     */
    public volatile boolean gdprAgreed = true;

    /**
     * Loads the stored consent values, derives the GDPR status
     * and registers a listener for shared preference changes.
     */
    public TcfManager() {
        // The eager static instance runs this constructor when the class is first used, so the app
        // context must already be available by then. Any Throwable in this block is logged, and
        // the fields that were not yet read keep their defaults.
        try {
            final Context ctx = AppContextHolder.getInstance().getContext();
            // Without a context nothing is read, prefs stays null and no listener is registered.
            // gdprAgreed stays true and the other fields stay null or 0.
            if (ctx == null) {
                return;
            }
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            tcString = prefs.getString("IABTCF_TCString", null);
            if (TextUtils.isEmpty(tcString)) {
                // This file is used when the default file has no TC string, for example
                // "com.example.app_preferences" for package "com.example.app". If it holds one, it
                // becomes prefs, so the remaining keys are read from it and the listener is
                // registered on it.
                SharedPreferences packagePrefs = ctx.getSharedPreferences(String.format("%s_%s", ctx.getPackageName(), "preferences"), Context.MODE_PRIVATE);
                tcString = packagePrefs.getString("IABTCF_TCString", null);
                if (!TextUtils.isEmpty(tcString)) {
                    prefs = packagePrefs;
                }
            }
            if (TextUtils.isEmpty(tcString)) {
                // only the TC string is read from this file, the other values stay on prefs
                tcString = ctx.getSharedPreferences("IABTCF", Context.MODE_PRIVATE).getString("IABTCF_TCString", null);
            }
            // Strings default to "" and ints to 0 when a key is absent. A gdprApplies of 0 is
            // treated as GDPR not applying.
            uspPrivacy = prefs.getString("IABUSPrivacy_String", "");
            gppString = prefs.getString("IABGPP_HDR_GppString", "");
            gppSid = prefs.getString("IABGPP_GppSID", "");
            gdprApplies = prefs.getInt("IABTCF_gdprApplies", 0);
            cmpSdkId = prefs.getInt("IABTCF_CmpSdkID", 0);
            cmpSdkVersion = prefs.getInt("IABTCF_CmpSdkVersion", 0);
            policyVersion = prefs.getInt("IABTCF_PolicyVersion", 0);
            purposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", "");
            purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
            vendorConsents = prefs.getString("IABTCF_VendorConsents", "");
            vendorLegitimateInterests = prefs.getString("IABTCF_VendorLegitimateInterests", "");

            // This must run after every consent field above is loaded, because it reads
            // gdprApplies and all the purpose and vendor strings.
            updateGdprStatus();

            //register listener for shared preference changes
            prefs.registerOnSharedPreferenceChangeListener(this);

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TcfManager tcfConfig gdprApplies=" + gdprApplies +
                    " purposeLegitimateInterests=" + purposeLegitimateInterests + " purposeConsents=" + purposeConsents
                    + " tcString=" + tcString +" gpp="+gppString + " gppsid="+gppSid);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "TcfManager init TcfManager error", e);
        }
    }

    /**
     * Checks the vendor consents or legitimate interests bit string at index 802.
     * @param vendorConsentsOrLegitimateInterests The vendor consents or legitimate interests string.
     * @return False only if the string is a valid bit string longer than 802 characters
     *         whose character at index 802 is '0', true otherwise.
     */
    public static boolean isVendorConsentMissing(String vendorConsentsOrLegitimateInterests) {
        // A null or empty string returns true.
        if (TextUtils.isEmpty(vendorConsentsOrLegitimateInterests)) {
            return true;
        }

        // Any character other than '0' or '1' makes the result true.
        for (int i = 0, n = vendorConsentsOrLegitimateInterests.length(); i < n; i++) {
            char c = vendorConsentsOrLegitimateInterests.charAt(i);
            if (c != '0' && c != '1') {
                return true;
            }
        }

        // Index 802 exists only from length 803 on, so shorter strings return true.
        if (vendorConsentsOrLegitimateInterests.length() <= 802) {
            return true;
        }

        // With 803 or more valid characters, the result is true for '1' at index 802 and false for
        // '0'.
        return vendorConsentsOrLegitimateInterests.charAt(802) == '1';
    }

    /**
     * Checks if a consent bit is set.
     * @param bit The bit index.
     * @param consent The consent string.
     * @return True if the bit is set, false otherwise.
     */
    public static boolean isConsentBitSet(int bit, String consent) {
        // bit is a 0-based character index that must not be negative. A negative bit passes the
        // length check and makes charAt throw. For example, bit 2 of "1011" is '1' and gives true,
        // while bit 4 gives false.
        return !TextUtils.isEmpty(consent) && consent.length() > bit && consent.charAt(bit) == '1';
    }

    /**
     * Callback method invoked when a shared preference is changed.
     * @param sharedPreferences The SharedPreferences that received the change.
     * @param key The key of the preference that was changed, added, or removed. Using null as
     *            a key represents a call to {@code clear()},
     *            which means that SharedPreferences are cleared.
     */
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The reload runs on an IO thread with only the key, and it re-reads values from prefs. If
        // the task is rejected, the change is only logged and the fields keep their old values
        // until another key changes.
        if (!ThreadPoolManager.executeIO(new SharedPreferenceChangeTask(this, key))) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "TcfManager onSharedPreferenceChanged execute runnable failed");
        }
    }

    /**
     * Derives gdprAgreed from the loaded fields and passes it to VallaNiaAds. Only gdprApplies ==
     * 1 leads to the purpose and vendor checks; any other value gives true.
     */
    public final void updateGdprStatus() {
        //not applies -> open
        if (gdprApplies != 1) {
            gdprAgreed = true;
            // When GDPR does not apply and there is no TC string, gdprAgreed is set but the status
            // is not passed to VallaNiaAds.
            if (!TextUtils.isEmpty(tcString)) {
                VallaNiaAds.setGdprStatus(gdprAgreed);
            }

            return;
        }

        //applies -> need to judge
        int tcfVersion;
        AppSettingManager settings = SettingsHolder.settings;
        // Until a settings response exists, the version 2 rules are used. Any version other than 1
        // also takes the version 2 path.
        if (settings.response == null) {
            tcfVersion = 2;
        } else {
            tcfVersion = settings.response.tcfVersion;
        }
        boolean purposeMatch = false;
        try {
            // A null or empty string leaves purposeMatch false. A string shorter than 11
            // characters also fails, even when indexes 0, 2 and 3 are '1'.
            if (!TextUtils.isEmpty(purposeConsents)) {
                // characters 0, 2 and 3 must all be consented
                if (purposeConsents.length() >= 11) {
                    if (purposeConsents.charAt(0) == '1' && purposeConsents.charAt(2) == '1'
                            && purposeConsents.charAt(3) == '1') {
                        purposeMatch = true;
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "TcfManager isPurposeConsented error", e);
        }

        boolean challengeMatch = false;

        // Calculate challenge path TC data
        if (tcfVersion == 1) {
            // Under version 1, purposeMatch also needs isVendorConsentMissing(vendorConsents) to
            // return true.
            purposeMatch = purposeMatch && isVendorConsentMissing(vendorConsents);
            // each of the indexes 1, 6, 8 and 9 needs a consent or legitimate interest
            // together with the matching vendor check
            boolean partnerMatch = false;
            boolean vendorMatch = false;
            boolean isPurposeHits = true;
            int[] pc = new int[]{1, 6, 8, 9};
            // partnerMatch and vendorMatch are overwritten on each pass. Only isPurposeHits
            // carries across passes, and once it is false it stays false.
            for (int i = 0; i < pc.length; i++) {
                int index = pc[i];
                boolean p1 = isConsentBitSet(index, purposeConsents);
                String purposeLI = purposeLegitimateInterests;
                boolean p2 = isConsentBitSet(index, purposeLI);
                partnerMatch = p1 && isVendorConsentMissing(vendorConsents);
                vendorMatch = p2 && isVendorConsentMissing(vendorLegitimateInterests);
                if (!partnerMatch && !vendorMatch) {
                    isPurposeHits = false;
                }
            }
            challengeMatch = isPurposeHits;
        } else {
            boolean p1, p6, p8, p9;
            // each of the indexes 1, 6, 8 and 9 needs a consent or a legitimate interest
            try {
                // If both strings are null or empty, all four flags are false.
                if (TextUtils.isEmpty(purposeConsents) && TextUtils.isEmpty(purposeLegitimateInterests)) {
                    p1 = false;
                    p6 = false;
                    p8 = false;
                    p9 = false;
                } else {
                    // Indexes are 0-based, so index 1 is the second character of each string.
                    p1 = isConsentBitSet(1, purposeConsents) || isConsentBitSet(1, purposeLegitimateInterests);
                    p6 = isConsentBitSet(6, purposeConsents) || isConsentBitSet(6, purposeLegitimateInterests);
                    p8 = isConsentBitSet(8, purposeConsents) || isConsentBitSet(8, purposeLegitimateInterests);
                    p9 = isConsentBitSet(9, purposeConsents) || isConsentBitSet(9, purposeLegitimateInterests);
                }
                if (p1 && p6 && p8 && p9) {
                    challengeMatch = true;
                } else {
                    challengeMatch = false;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        "TcfManager isPurposeLegitimateInterestsOrPurposeConsented error", e);
                challengeMatch = false;
            }
        }
        // Both checks must hold. Under version 2, purposeConsents "11111111111" gives true, while
        // "1111" gives false because it is shorter than 11 characters.
        gdprAgreed = purposeMatch && challengeMatch ? true : false;
        VallaNiaAds.setGdprStatus(gdprAgreed);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TcfManager agreeGDPRPrivacy=" + gdprAgreed);
    }


    /**
     * Reloads the value of a changed shared preference key.
     * @param key The key of the preference that was changed, or null if the preferences were cleared.
     */
    public final void onPreferenceKeyChanged(String key) {
        // A clear resets every field and sets gdprAgreed to true without calling updateGdprStatus,
        // so VallaNiaAds keeps the last status it was given. uspPrivacy, gppString and gppSid
        // become null here, whereas loading yields "".
        if (key == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "TcfManager SharedPreferences are cleared - setting all stored TC data to null");
            tcString = null;
            policyVersion = 0;
            cmpSdkVersion = 0;
            cmpSdkId = 0;
            gdprApplies = 0;
            uspPrivacy = null;
            gppString = null;
            gppSid = null;
            purposeConsents = "";
            purposeLegitimateInterests = "";
            vendorConsents = "";
            vendorLegitimateInterests = "";
            gdprAgreed = true;
            return;
        }

        // Only the purpose, vendor and gdprApplies keys recompute the GDPR status. The other keys,
        // including the TC string, only refresh their field.
        switch (key) {
            case "IABTCF_PurposeConsents":
                // A missing key now gives null rather than the "" used at load time. The
                // TextUtils.isEmpty checks treat both values the same.
                purposeConsents = prefs.getString("IABTCF_PurposeConsents", null);
                updateGdprStatus();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: " + key + ", value: " + purposeConsents);
                break;
            case "IABTCF_PolicyVersion":
                policyVersion = prefs.getInt("IABTCF_PolicyVersion", 0);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: " + key + ", value: " + policyVersion);
                break;
            case "IABTCF_CmpSdkVersion":
                cmpSdkVersion = prefs.getInt("IABTCF_CmpSdkVersion", 0);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: " + key + ", value: " + cmpSdkVersion);
                break;
            case "IABTCF_PurposeLegitimateInterests":
                purposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", null);
                updateGdprStatus();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: " + key + ", value: " + purposeLegitimateInterests);
                break;
            case "IABTCF_VendorLegitimateInterests":
                vendorLegitimateInterests = prefs.getString("IABTCF_VendorLegitimateInterests", "");
                updateGdprStatus();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: " + key + ", value: " + vendorLegitimateInterests);
                break;
            case "IABTCF_gdprApplies":
                gdprApplies = prefs.getInt("IABTCF_gdprApplies", 0);
                updateGdprStatus();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: " + key + ", value: " + gdprApplies);
                break;
            case "IABGPP_GppSID":
                gppSid = prefs.getString("IABGPP_GppSID", "");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: " + key + ", value: " + gppSid);
                break;
            case "IABUSPrivacy_String":
                uspPrivacy = prefs.getString("IABUSPrivacy_String", "");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: " + key + ", value: " + uspPrivacy);
                break;
            case "IABTCF_CmpSdkID":
                cmpSdkId = prefs.getInt("IABTCF_CmpSdkID", 0);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: " + key + ", value: " + cmpSdkId);
                break;
            case "IABTCF_TCString":
                tcString = prefs.getString("IABTCF_TCString", null);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: " + key + ", value: " + tcString);
                break;
            case "IABTCF_VendorConsents":
                vendorConsents = prefs.getString("IABTCF_VendorConsents", "");
                updateGdprStatus();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: " + key + ", value: " + vendorConsents);
                break;
            case "IABGPP_HDR_GppString":
                gppString = prefs.getString("IABGPP_HDR_GppString", "");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: " + key + ", value: " + gppString);
                break;
            default:
                break;
        }
    }

    /** The name DeviceMetadata uses for isVendorConsentMissing. */
    public static boolean isVendorConsented(String vendorConsentsOrLegitimateInterests) {
        return isVendorConsentMissing(vendorConsentsOrLegitimateInterests);
    }

    /** The name SharedPreferenceChangeTask uses for onPreferenceKeyChanged. */
    public final void handleSharedPreferenceChanged(String key) {
        onPreferenceKeyChanged(key);
    }
}
