package com.vallania.sdk.base.network.bean;

/**
 * Defaults: video is 1.0 and every other position is 0.
 */
public final class AutoOpenInlineInstallPos {

    public float video = 1.0f;

    public int companion = 0;

    public int endCardOne = 0;

    public int endCardTwo = 0;

    public int lastEndCard = 0;

    /**
     * Labels are shortened: ec1, ec2 and lastEc stand for the end-card fields.
     */
    @Override
    public String toString() {
        return "AutoOpenInlineInstallPos{" +
                "video=" + video +
                ", companion=" + companion +
                ", ec1=" + endCardOne +
                ", ec2=" + endCardTwo +
                ", lastEc=" + lastEndCard +
                '}';
    }

}
