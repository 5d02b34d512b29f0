package com.vallania.sdk.base.network.bean;

/**
 * One entry of the ad's "ec_list": the end card template for a scene and the scene that follows.
 */
public class EndCardItem {
    public final int templateId;
    public final String scene;
    public final String next;

    public EndCardItem(int templateId, String scene, String next) {
        this.templateId = templateId;
        this.scene = scene;
        this.next = next;
    }
}
