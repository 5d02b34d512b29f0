package com.vallania.sdk.base.common.paramter;

import android.os.SystemClock;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.authority.AuthorityManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.AdMetadata;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.manager.ConsentManager;

/**
 * Base request parameters. The query carries the protocol version, platform and SDK version. The
 * body carries device, app and consent fields.
 */
public class RequestParameter extends RequestParameterBase {

    public RequestParameter(String url) {
        super(1, url);
    }

    /**
     * 创建请求参数并立即添加公共 body 参数
     * @param url
     */
    public RequestParameter(String url, int flag) {
        // The flag is not read. This constructor differs only in that it adds the common body at
        // once.
        super(1, url);
        addCommonBody();
    }

    @Override
    public void prepareCommon() {
        try {
            // "v": 3,//协议的版本号
            addQuery("v", 3);
            // Metadata is not checked here. If it is null, the exception is caught after "v" is
            // added, and addCommonBody is not reached.
            AdMetadata metadata = MetadataHolder.metadata;
            // "plat": 1,//操作系统类型，1 表示 Android
            addQuery("plat", metadata.deviceInfo.getOS());
            // "sdkv"://SDK 版本号
            addQuery("sdkv", metadata.appInfo.getSDKVer());
            addCommonBody();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, BannerLogFormatter.format( "prepareCommon, Exception : ",e));
        }
    }

    /**
     * Most fields are copied straight from metadata. Two are derived. btime is wall-clock time
     * minus the time since boot, for example 1700000000000 - 3600000 = 1699996400000 ms for a
     * device booted an hour ago. flt turns milliseconds into seconds, for example 1600034190123 /
     * 1000 = 1600034190. fit and ts stay in milliseconds.
     */
    public void addCommonBody() {
        try {
            AdMetadata metadata = MetadataHolder.metadata;
            // Without metadata the body gets no common fields, and no exception is raised.
            if (metadata == null) {
                return;
            }
            // "os": 1,//操作系统类型，1 表示 Android
            addBody("os", String.valueOf(metadata.deviceInfo.getOS()));
            // "osv": Android11,//系统版本
            addBody("osv", metadata.deviceInfo.osVersion);
            // "make": xiaomi,//手机制造厂商
            addBody("make", metadata.deviceInfo.make);
            // "brand": xiaomi,//手机品牌
            addBody("brand", metadata.deviceInfo.brand);
            // "model": mix2,//手机型号
            addBody("model", metadata.deviceInfo.model);
            // "build": pro2,//手机具体型号
            addBody("build", metadata.deviceInfo.build);
            // "dtype": 1,//设备类型
            addBody("dtype", metadata.deviceInfo.deviceType);
            // "width": 1280,//屏幕的宽度（以像素为单位）
            addBody("width", metadata.getWidth());
            // "height": 720,//屏幕的高度（以像素为单位）
            addBody("height", metadata.getHeight());
            // "dpi": xxx,//设备的物理像素比
            addBody("dpi", String.valueOf(metadata.deviceInfo.getDPI()));
            // "btime": xxx,//设备启动时间（时间戳，单位 ms）
            addBody("btime", System.currentTimeMillis() - SystemClock.elapsedRealtime());
            // "cpu_number": xxx,//CPU 核数
            addBody("cpu_number", metadata.deviceInfo.cpuNumber);
            // "cpu_speed": xxx,//CPU 速率（MHz）
            addBody("cpu_speed", String.valueOf(metadata.deviceInfo.getCPU()));
            // "rom": xxx,//出厂配置分配的存储值
            addBody("rom", metadata.deviceInfo.getRomTotal());
            // "fm": xxx,//存储空间中剩余的可用空间
            addBody("fm", metadata.deviceInfo.getRomFree());
            // "ram":xxx,//总的设备内存（以 Byte 为单位）
            addBody("ram", metadata.deviceInfo.getRamTotal());
            // "free_ram": xxx,//当前应用最大可用内存（以 Byte 为单位）

            addBody("free_ram", metadata.deviceInfo.getRamFree());
            // "battery": xxx,//电量百分比
            addBody("battery", metadata.getBatteryLevel());
            // "btch": xxx,//是否在充电，1 表示正在充电，0 表示没有充电
            addBody("btch", metadata.isCharging() ? 1 : 0);
            // "lowp": xxx,//是否处于低电量模式
            addBody("lowp", metadata.deviceInfo.isLowPowerMode() ? 1 : 0);
            // "lang": zh-CN,//当前设备的语言环境
            addBody("lang", metadata.deviceInfo.getLanguage());
            // "jb": 1,//是否越狱/root，1：越狱/Root；0：未越狱/Root
            addBody("jb", metadata.deviceInfo.isJailbroken ? 1 : 0);
            // "tz": Asia/shanghai,//本地时区
            addBody("tz", metadata.deviceInfo.getTimeZone());
            // "zo": 480,//本地 UTC 偏移量（单位：分钟）
            addBody("zo", metadata.deviceInfo.getUTCOffset());
            // "sys_country": xxx,//系统选择的国家
            addBody("sys_country", metadata.deviceInfo.getCountry());
            // "carrier": xxx,//运营商
            addBody("carrier", metadata.getCarrier());
            // "contype": 1,//网络类型
            addBody("contype", metadata.getConnectionType());
            // "bundle": xxx,//应用的唯一标识，应用的 Bundle ID
            addBody("bundle", metadata.appInfo.bundleId);
            // "appv": xxx,//应用版本 name
            addBody("appv", metadata.appInfo.appVersion);
            // "appc": xxx,//应用版本 code
            addBody("appc", String.valueOf(metadata.appInfo.appCode));
            // "apps": 1024,//App占用内容大小（以字节为单位）
            addBody("apps", metadata.appInfo.appSize);
            // "unity": xxx,//游戏引擎类型，0 表示 native 应用
            addBody("unity", metadata.appInfo.getUnityVer());
            // "tsdk": xxx,//投放 SDK 版本
            addBody("tsdk", String.valueOf(metadata.appInfo.tsdkVersion));
            // "msdk": xxx,//搜索 SDK 版本
            addBody("msdk", String.valueOf(metadata.appInfo.msdkVersion));
            // "fit": 1620151831066,//应用首次安装时间戳
            addBody("fit", metadata.appInfo.firstInstallTime);
            // "flt": 1600034190,//App首次启动时间戳（单位：秒）
            addBody("flt", metadata.appInfo.firstLaunchTime / 1000);
            // "ts": 1633488325550,//创建请求时的本地时间（时间戳，单位 ms）
            addBody("ts", System.currentTimeMillis());
            // "session": xxx,//会话 ID
            addBody("session", metadata.session);
            // "iabtcf": xxx,//加密传递欧盟用户资格和同意授权信息
            addBody("iabtcf", AdMetadata.getIabTcf());
            // "ua": xxx,//用户当前的设备 UA
            addBody("ua", metadata.deviceInfo.userAgent);
            // uid, did and appsid are added only with privacy consent. The privacy flag after this
            // block is always sent, as 1 or 0.
            if (ConsentManager.consentState.isPrivacyConsented()) {
                // "uid": xxx,//用户识别码
                addBody("uid", metadata.getUid());

                // "did": xxx,//设备广告 ID
                addBody("did", metadata.deviceInfo.deviceId);

                // "appsid": xxx,//应用安装列表标识
                addBody("appsid", metadata.deviceInfo.appsId );
            }
            // "privacy":"xxx", 隐私授权是否同意
            addBody("privacy", ConsentManager.consentState.isPrivacyConsented() ? 1 : 0);
            // 是否限制个信息追踪技术
            if (AuthorityManager.getInstance().isDoNotTrack()) {
                // dnt is present only when tracking is limited. It is never sent as 0.
                addBody("dnt", 1);
            }
            // 是否允许在 EEA 地区投放个性化广告
            addBody("gdpr", ConsentManager.consentState.isGdprApplicable() ? 1 : 0);
            // 是否面向儿童设计
            if (AuthorityManager.getInstance().getDesignedForChildren() == 1) {
                // coppa is sent only when the designed-for-children value is exactly 1.
                addBody("coppa", 1);
            }
            // "mpstatus": xxx,//广告追踪授权状态
            addBody("mpstatus", metadata.getMpStatus());
        } catch (Exception e) {
            // An exception stops the remaining fields, but the fields already added stay in the
            // body.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, BannerLogFormatter.format( "addCommonBody, Exception : ",e));
        }

    }
}
