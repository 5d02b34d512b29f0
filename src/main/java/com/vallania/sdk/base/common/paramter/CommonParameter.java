/*
 * Adds the shared device, app, session and privacy fields to requests built on this class. The
 * RequestParameter constructor calls prepareCommon, which sets the v, plat and sdkv query values
 * and then fills the body through addCommonBody. A subclass that overrides prepareCommon gets
 * neither of these from that call.
 */
package com.vallania.sdk.base.common.paramter;

import android.os.SystemClock;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.DeviceMetadata;
import com.vallania.sdk.base.common.metadata.DeviceProfile;
import com.vallania.sdk.base.common.metadata.MetadataProvider;
import com.vallania.sdk.base.common.authority.PrivacyAuthority;
import com.vallania.sdk.base.manager.ConsentHolder;

import java.util.Locale;
import java.util.TimeZone;

public class CommonParameter extends RequestParameter{

    /**
     * Every request built here uses method 1, and the body is filled during construction.
     */
    public CommonParameter(String url) {
        super(1, url);
    }

    // the int argument is not used; the common body is added once more after construction
    public CommonParameter(String url, int flag) {
        super(1, url);
        // Keys already put by prepareCommon are overwritten, so time-based values such as ts and
        // btime hold the later reading. This call runs even when a subclass overrides
        // prepareCommon.
        addCommonBody();
    }

    @Override
    public void prepareCommon() {
        try {
            addQuery("v",  3);
            // There is no null check on m here. With no current metadata the exception is logged
            // after v was already put, and plat, sdkv and the whole common body are left out.
            DeviceMetadata m = MetadataProvider.current;
            addQuery("plat",m.deviceMetaData.getPlatform());
            addQuery("sdkv",m.appMetaData.getSdkVersion());
            addCommonBody();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, ErrorFormatter.format("prepareCommon, Exception : ", e));
        }
    }

    /**
     * One try covers every put, so if a getter throws, keys put before it stay and the later ones
     * are missing. Values built with "" + are sent as strings, while the others keep their numeric
     * type in the JSON body.
     */
    public void addCommonBody(){
        try {
            DeviceMetadata m = MetadataProvider.current;
            if(m == null) return;
            addBody("os", "" + m.deviceMetaData.getPlatform());
            addBody("osv", m.deviceMetaData.osVersion);
            addBody("make", m.deviceMetaData.manufacturer);
            addBody("brand", m.deviceMetaData.brand);
            addBody("model", m.deviceMetaData.model);
            addBody("build", m.deviceMetaData.displayVersion);
            addBody("dtype", m.deviceMetaData.networkTypeCode);
            addBody("width", m.getScreenWidth());
            addBody("height", m.getScreenHeight());
            addBody("dpi", "" + m.deviceMetaData.getDpi());
            // Wall-clock time minus the time since boot gives the boot time in milliseconds. For
            // example, 1,700,000 minus 200,000 gives 1,500,000.
            long boot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            addBody("btime", boot);
            addBody("cpu_number", m.deviceMetaData.cpuCount);
            addBody("cpu_speed", "" + m.deviceMetaData.getCpuMaxFreq());
            addBody("ram", m.deviceMetaData.getTotalMemory());
            addBody("free_ram", m.deviceMetaData.getAvailMemory());
            addBody("rom", m.deviceMetaData.getTotalDiskSpace());
            addBody("fm", m.deviceMetaData.getFreeDiskSpace());
            addBody("battery", m.getBatteryLevel());
            addBody("btch", m.isCharging() ? 1 : 0);
            addBody("lowp", m.deviceMetaData.isPowerSaveMode() ? 1 : 0);
            addBody("lang", DeviceProfile.getLanguage());
            addBody("jb", m.deviceMetaData.rooted ? 1 : 0);
            addBody("tz", TimeZone.getDefault().getID());
            // The offset in milliseconds divided by 60,000 gives minutes. For example, 19,800,000
            // gives 330, and a zone behind UTC gives a negative value such as -300.
            addBody("zo", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 60));
            // If the default locale cannot be read, the country is sent as an empty string.
            String country ="";
            try{
                country =  Locale.getDefault().getCountry();
            }catch (Exception e){
            }
            addBody("sys_country", country);
            addBody("carrier", m.getNetworkOperator());
            addBody("contype", m.getConnectType());
            addBody("bundle", m.appMetaData.bundleId);
            addBody("appv", m.appMetaData.appVersion);
            addBody("appc", "" + m.appMetaData.appCode);
            addBody("apps", m.appMetaData.appStartTime);
            addBody("unity", m.appMetaData.hasUnity() ? 1 : 0);
            addBody("tsdk", "" + m.appMetaData.tsdkVersion);
            addBody("msdk", "" + m.appMetaData.msdkVersion);
            addBody("fit", m.appMetaData.firstInstallTime);
            // Integer division turns milliseconds into whole seconds, so 1,234,567 gives 1,234.
            // fit is sent unconverted, and ts stays in milliseconds.
            addBody("flt", m.appMetaData.firstLaunchTime / 1000);
            addBody("ts",System.currentTimeMillis());
            addBody("session", m.sessionId);
            addBody("iabtcf",DeviceMetadata.getGdprConsentJson());
            addBody("ua", m.deviceMetaData.userAgent);
            // These three identifiers are added only when isPrivacyRestricted is true, which is
            // also the case that sends privacy as 1.
            if(ConsentHolder.INSTANCE.isPrivacyRestricted()){
                addBody("uid", m.getDeviceId());
                addBody("did", m.deviceMetaData.cachedDeviceId);
                addBody("appsid", m.deviceMetaData.storedKey);
            }
            addBody("privacy", ConsentHolder.INSTANCE.isPrivacyRestricted() ? 1:0);
            // dnt and coppa are put only when set, so otherwise the key is absent rather than 0.
            if (PrivacyAuthority.getInstance().getNotTrackStatus()) {
                addBody("dnt" , 1);
            }
            addBody("gdpr", ConsentHolder.INSTANCE.isGdprApplicable() ? 1:0);
            if (PrivacyAuthority.getInstance().getCoppaStatus() == 1) {
                addBody("coppa" , 1);
            }

            addBody("mpstatus",m.getDeviceFlags());

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, ErrorFormatter.format("addCommonBody, Exception : ", e));
        }
    }
}
