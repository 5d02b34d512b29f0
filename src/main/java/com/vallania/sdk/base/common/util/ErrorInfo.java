/*
 * Carries one failure's details and renders them two ways: as tracking event parameters and as a
 * single pipe-separated log string. Instances come from create, which marks them failed and turns
 * null strings into empty ones, or from fromConfig, which takes field, type and nullable from an
 * AssetType. Both renderers apply the same rules: empty strings are omitted, and config details
 * appear only when the error code isn't 20000 and a field, a type or a positive minimum progress
 * is present. A null canPlay and a negative cacheActualProgress are skipped.
 */
package com.vallania.sdk.base.common.util;

import android.text.TextUtils;

import com.vallania.sdk.flow.config.AssetType;
import com.vallania.sdk.track.TrackEventData;

import org.json.JSONObject;

/**
 * 错误信息的结构化表示，可写入埋点参数，或拼接为 k=v|k=v 形式的字符串。
 */
public final class ErrorInfo {

    public final boolean success;
    public final int errorCode;
    public final String errorMsg;
    public final String url;
    public final String configField;
    public final String configType;
    public final int configMinProgress;
    public final boolean configNullable;
    /** 是否可播放，null 时不输出。 */
    public final Boolean canPlay;
    /** 实际缓存进度，负值时不输出。 */
    public final int cacheActualProgress;

    public ErrorInfo(boolean success, int errorCode, String errorMsg, String url,
                     String configField, String configType, int configMinProgress,
                     boolean configNullable, Boolean canPlay, int cacheActualProgress) {
        this.success = success;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.url = url;
        this.configField = configField;
        this.configType = configType;
        this.configMinProgress = configMinProgress;
        this.configNullable = configNullable;
        this.canPlay = canPlay;
        this.cacheActualProgress = cacheActualProgress;
    }

    /**
     * Stands for success with code 0, empty strings, canPlay null and progress -1, so toLogString
     * gives just "error_code=0" and fillTrackParams writes only error_code.
     */
    public static final ErrorInfo EMPTY = new ErrorInfo(true, 0, "", "", "", "", 0, false, null, -1);

    public static ErrorInfo create(int errorCode, String errorMsg, String url,
                                   String configField, String configType, int configMinProgress,
                                   boolean configNullable, Boolean canPlay, int cacheActualProgress) {
        // success is always false here; null strings become empty so the TextUtils.isEmpty checks
        // in both renderers treat them as absent.
        return new ErrorInfo(false, errorCode,
                errorMsg != null ? errorMsg : "",
                url != null ? url : "",
                configField != null ? configField : "",
                configType != null ? configType : "",
                configMinProgress,
                configNullable,
                canPlay,
                cacheActualProgress);
    }

    /**
     * 从 AssetType 构造 ErrorInfo；field 取自 assetType.config 中的 "field"。
     */
    public static ErrorInfo fromConfig(AssetType assetType, int errorCode,
                                       String errorMsg, String url, int minProgress,
                                       Boolean canPlay, int cacheActualProgress) {
        String field = "";
        // field stays empty when config isn't a JSONObject, which includes null; optString returns
        // an empty string for a missing key.
        if (assetType.config instanceof JSONObject) {
            field = assetType.config.optString("field");
        }
        return create(errorCode, errorMsg, url, field,
                assetType.type, minProgress, assetType.nullable, canPlay, cacheActualProgress);
    }

    /**
     * 把各字段写入埋点事件参数。
     */
    public void fillTrackParams(TrackEventData event) {
        // error_code is written on every call, even for EMPTY.
        event.put("error_code", errorCode);
        if (!TextUtils.isEmpty(errorMsg)) {
            event.put("error_msg", errorMsg);
        }
        if (!TextUtils.isEmpty(url)) {
            event.put("url", url);
        }
        // Example: code 1001, type "video" and minProgress 0 write config_type,
        // config_minProgress=0 and config_nullable; with code 20000 none of the config keys are
        // written.
        if (errorCode != 20000
                && (!TextUtils.isEmpty(configField) || !TextUtils.isEmpty(configType) || configMinProgress > 0)) {
            if (!TextUtils.isEmpty(configField)) {
                event.putData("config_field", configField);
            }
            if (!TextUtils.isEmpty(configType)) {
                event.putData("config_type", configType);
            }
            // Once the block is entered, minProgress and nullable are written even when they are 0
            // or false.
            event.putData("config_minProgress", configMinProgress);
            event.putData("config_nullable", configNullable);
        }
        if (canPlay != null) {
            event.putData("can_play", canPlay);
        }
        // 0 counts as a real progress; only negative values such as EMPTY's -1 are left out.
        if (cacheActualProgress >= 0) {
            event.putData("cache_actual_progress", cacheActualProgress);
        }
    }

    /** 拼接为 k=v|k=v 形式的单个字符串。 */
    public String toLogString() {
        StringBuilder sb = new StringBuilder();
        sb.append("error_code=").append(errorCode);
        if (!TextUtils.isEmpty(errorMsg)) {
            sb.append("|error_msg=").append(errorMsg);
        }
        if (errorCode != 20000
                && (!TextUtils.isEmpty(configField) || !TextUtils.isEmpty(configType) || configMinProgress > 0)) {
            if (!TextUtils.isEmpty(configField)) {
                sb.append("|config_field=").append(configField);
            }
            if (!TextUtils.isEmpty(configType)) {
                sb.append("|config_type=").append(configType);
            }
            sb.append("|config_minProgress=").append(configMinProgress);
            sb.append("|config_nullable=").append(configNullable);
        }
        if (canPlay != null) {
            sb.append("|can_play=").append(canPlay);
        }
        if (cacheActualProgress >= 0) {
            sb.append("|cache_actual_progress=").append(cacheActualProgress);
        }
        // url comes last in the log string, whereas fillTrackParams writes it right after the
        // message.
        if (!TextUtils.isEmpty(url)) {
            sb.append("|url=").append(url);
        }
        return sb.toString();
    }
}
