package com.vallania.sdk.base.common;

/**
 * Values are unique only within each group; VIDEO_PLAY_MUTE and AUTO_LOAD_TRIGGER_SHOW are both 0.
 */
public class DravivanConstant {

    //视频常量 声音状态
    public static final int VIDEO_PLAY_MUTE = 0;
    public static final int VIDEO_PLAY_NOT_MUTE = 1;

    //auto load 触发加载 策略
    public static final int AUTO_LOAD_TRIGGER_SHOW = 0;//show 的时候触发加载
    public static final int AUTO_LOAD_TRIGGER_CLOSE = 1;//广告 close 的时候触发加载。
    public static final int AUTO_LOAD_TRIGGER_ENDCARD_SHOW = 2;//视频落版页显示的时候触发加载

}
