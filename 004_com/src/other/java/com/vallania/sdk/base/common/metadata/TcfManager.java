/*
 * Keeps an in-memory copy of the IAB TCF consent entries held in SharedPreferences and derives one
 * flag, agreeGDPRPrivacy, from them. The constructor chooses which preferences file to use by
 * looking for a non-empty TC string in three files in turn. It then loads every field from that
 * file, computes the flag and registers itself as a change listener on that file.
 * onSharedPreferenceChanged keeps the fields in step afterwards and recomputes the flag only for
 * the three keys that feed it, or when the file is cleared. A failure during construction is
 * logged, and fields read before the failure keep their values.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * IAB TCF: reads consent data from {@link SharedPreferences} and derives {@link TcfManager#agreeGDPRPrivacy}.
 *
 */
public final class TcfManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * A constant string representing the IAB TCF format in SharedPreferences.
     */
    private static final String IABTCF = "IABTCF";
    /**
     * A constant string representing IABTCF_gdprApplies in SharedPreferences.
     */
    private static final String IABTCF_gdprApplies = "IABTCF_gdprApplies";
    /**
     * A constant string representing IABTCF_TCString in SharedPreferences.
     */
    private static final String IABTCF_TCString = "IABTCF_TCString";
    /**
     * A constant string representing IABTCF_CmpSdkID in SharedPreferences.
     */
    private static final String IABTCF_CmpSdkID = "IABTCF_CmpSdkID";
    /**
     * A constant string representing IABTCF_PolicyVersion in SharedPreferences.
     */
    private static final String IABTCF_PolicyVersion = "IABTCF_PolicyVersion";
    /**
     * A constant string representing IABTCF_PurposeConsents in SharedPreferences.
     */
    private static final String IABTCF_PurposeConsents = "IABTCF_PurposeConsents";
    /**
     * A constant string representing IABTCF_PurposeLegitimateInterests in SharedPreferences.
     */
    private static final String IABTCF_PurposeLegitimateInterests = "IABTCF_PurposeLegitimateInterests";
    /**
     * A constant string representing IABTCF_CmpSdkVersion in SharedPreferences.
     */
    private static final String IABTCF_CmpSdkVersion = "IABTCF_CmpSdkVersion";

    /**
     * Built when the class is first initialised, so it reads AppContextHolder at that moment; if
     * no context is set yet, the constructor returns early, prefs stays null, no listener is
     * registered and agreeGDPRPrivacy remains true.
     */
    public static final TcfManager INSTANCE = new TcfManager();

    public SharedPreferences prefs;
    public String tcString;
    public int policyVersion;
    public int cmpSdkVersion;
    public int cmpSdkId;
    public int gdprApplies;
    public String purposeLegitimateInterests;
    public String purposeConsents;
    /**
     * Starts true and becomes false only when refreshGdprState sees gdprApplies equal to 1 and at
     * least one of its two checks fails.
     */
    public boolean agreeGDPRPrivacy = true;

    public TcfManager() {
        try {
            Context context = AppContextHolder.getInstance().getContext();
            if (context == null) {
                // Returning here skips all reads, so every field keeps its default.
                return;
            }

            // The default preferences file is tried first, and prefs keeps pointing at it when
            // none of the three files has a TC string, so it is the fallback for reading the other
            // keys and for listening.
            SharedPreferences PrefsDefault = PreferenceManager.getDefaultSharedPreferences(context);
            prefs = PrefsDefault;
            tcString = PrefsDefault.getString(IABTCF_TCString, null);

            if (TextUtils.isEmpty(tcString)) {
                // Second candidate: the file named after the package with "_preferences" appended.
                // prefs switches to it only if it actually holds a TC string.
                SharedPreferences prefsPackageDotPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                tcString = prefsPackageDotPreferences.getString(IABTCF_TCString, null);
                if (!TextUtils.isEmpty(tcString)) {
                    prefs = prefsPackageDotPreferences;
                }
            }

            if (TextUtils.isEmpty(tcString)) {
                // Third candidate: the file named "IABTCF", used under the same rule.
                SharedPreferences iabtcfPrefs = context.getSharedPreferences(IABTCF, Context.MODE_PRIVATE);
                tcString = iabtcfPrefs.getString(IABTCF_TCString, null);
                if (!TextUtils.isEmpty(tcString)) {
                    prefs = iabtcfPrefs;
                }
            }

            // All remaining keys come from the single chosen file. Missing ints read as 0, so an
            // absent gdprApplies leaves the flag true, and missing strings read as "", unlike the
            // listener, which reads them as null.
            gdprApplies = prefs.getInt(IABTCF_gdprApplies, 0);
            cmpSdkId = prefs.getInt(IABTCF_CmpSdkID, 0);
            cmpSdkVersion = prefs.getInt(IABTCF_CmpSdkVersion, 0);
            policyVersion = prefs.getInt(IABTCF_PolicyVersion, 0);
            purposeLegitimateInterests = prefs.getString(IABTCF_PurposeLegitimateInterests, "");
            purposeConsents = prefs.getString(IABTCF_PurposeConsents, "");

            // The flag is computed from the loaded values before the listener is registered, so it
            // already reflects the file when the first change callback can arrive.
            refreshGdprState();
            // Only the chosen file is watched; entries written later to either of the other two
            // candidate files are not picked up.
            prefs.registerOnSharedPreferenceChangeListener(this);

            VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM,
                    "TcfManager tcfConfig gdprApplies="
                            + gdprApplies
                            + " purposeLegitimateInterests=" + purposeLegitimateInterests
                            + " purposeConsents=" + purposeConsents
                            + " tcString=" + tcString
            );
        } catch (Exception e) {
            // Any exception from reading or registering ends construction here, without
            // rethrowing.
            VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "TcfManager init TcfManager error",
                    e
            );
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key arrives when the whole file is cleared; every field is then reset.
        if (key == null) {
            // The SharedPreferences are being cleared so we need that TCF data be unavailable.
            VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM,
                    "TcfManager SharedPreferences are cleared - "
                            + "setting all stored TC data to null"
            );
            tcString = null;
            policyVersion = 0;
            cmpSdkVersion = 0;
            cmpSdkId = 0;
            gdprApplies = 0;
            purposeConsents = null;
            purposeLegitimateInterests = null;
            // With gdprApplies reset to 0, this recomputation always sets agreeGDPRPrivacy back to
            // true.
            refreshGdprState();
            return;
        }
        // The TC string, policy version and CMP id and version cases only update their field and
        // log; they never change the flag. Keys not listed fall through to default and are
        // ignored.
        switch (key) {
            case IABTCF_TCString:
                tcString = prefs.getString(IABTCF_TCString, null);
                VallaniaLog.log(
                        VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: "
                                + key + ", value: " + tcString
                );
                break;
            case IABTCF_PolicyVersion:
                policyVersion = prefs.getInt(IABTCF_PolicyVersion, 0);
                VallaniaLog.log(
                        VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: "
                                + key + ", value: " + policyVersion
                );
                break;
            case IABTCF_CmpSdkVersion:
                cmpSdkVersion = prefs.getInt(IABTCF_CmpSdkVersion, 0);
                VallaniaLog.log(
                        VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: "
                                + key + ", value: " + cmpSdkVersion
                );
                break;
            case IABTCF_CmpSdkID:
                cmpSdkId = prefs.getInt(IABTCF_CmpSdkID, 0);
                VallaniaLog.log(
                        VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: "
                                + key + ", value: " + cmpSdkId
                );
                break;
            case IABTCF_PurposeLegitimateInterests:
                // A removed key reads as null here; refreshGdprState tolerates that because the
                // null string is touched only inside its try blocks.
                purposeLegitimateInterests = prefs.getString(IABTCF_PurposeLegitimateInterests, null);
                refreshGdprState();
                VallaniaLog.log(
                        VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: "
                                + key + ", value: " + purposeLegitimateInterests
                );
                break;
            case IABTCF_PurposeConsents:
                purposeConsents = prefs.getString(IABTCF_PurposeConsents, null);
                refreshGdprState();
                VallaniaLog.log(
                        VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: "
                                + key + ", value: " + purposeConsents
                );
                break;
            case IABTCF_gdprApplies:
                gdprApplies = prefs.getInt(IABTCF_gdprApplies, 0);
                refreshGdprState();
                VallaniaLog.log(
                        VallaniaLog.AdLogEvent.CUSTOM,
                        "TcfManager SharedPreferences entry updated - key: "
                                + key + ", value: " + gdprApplies
                );
                break;
            default:
                break;
        }
    }

    // Recomputes agreeGDPRPrivacy from the stored purpose consents and legitimate interests.
    public final void refreshGdprState() {
        // Any value other than 1, including the 0 used for a missing key, means GDPR is treated as
        // not applying, and the flag is true without looking at the consent strings.
        if (gdprApplies != 1) {
            agreeGDPRPrivacy = true;
            return;
        }
        boolean purposeConsent = false;
        boolean legitimateInterestsAndConsent = false;
        try {
            // The first check needs a consents string of at least 11 characters with '1' at
            // indexes 0, 2 and 3; legitimate interests play no part in it.
            if (!TextUtils.isEmpty(purposeConsents) && purposeConsents.length() >= 11) {
                if (purposeConsents.charAt(0) == '1' && purposeConsents.charAt(2) == '1' && purposeConsents.charAt(3) == '1') {
                    purposeConsent = true;
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "TcfManager isPurposeConsented error",
                    e
            );
        }
        try {
            // Indexes 1, 6, 8 and 9 may each be met by either consent or legitimate interest; the
            // legitimate-interests string is read only where consent is missing. A missing or too
            // short legitimate-interests string there throws, and the catch leaves this result false.
            if (!TextUtils.isEmpty(purposeConsents)) {
                if (purposeConsents.length() >= 11) {
                    boolean check1 = (purposeConsents.charAt(1) == '1' || purposeLegitimateInterests.charAt(1) == '1');
                    boolean check6 = (purposeConsents.charAt(6) == '1' || purposeLegitimateInterests.charAt(6) == '1');
                    boolean check8 = (purposeConsents.charAt(8) == '1' || purposeLegitimateInterests.charAt(8) == '1');
                    boolean check9 = (purposeConsents.charAt(9) == '1' || purposeLegitimateInterests.charAt(9) == '1');
                    // For example, consents "10110000000" passes the first check but has '0' at 1,
                    // 6, 8 and 9, so each falls back to the legitimate-interests string;
                    // "01000010110" has '1' at exactly those indexes and makes this check pass
                    // too.
                    if (check1 && check6 && check8 && check9) {
                        legitimateInterestsAndConsent = true;
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "TcfManager isPurposeLegitimateInterestsOrPurposeConsented error",
                    e
            );
        }
        // Both checks must pass. For example, consents "11110011110" passes both on its own,
        // whatever the legitimate-interests string holds.
        agreeGDPRPrivacy = purposeConsent && legitimateInterestsAndConsent;
        // Logged on every recomputation, including the early constructor call.
        VallaniaLog.log(
                VallaniaLog.AdLogEvent.CUSTOM,
                "TcfManager agreeGDPRPrivacy=" + agreeGDPRPrivacy
        );

    }
}
