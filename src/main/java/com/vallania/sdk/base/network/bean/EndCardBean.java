package com.vallania.sdk.base.network.bean;

/**
 * An end card of the chain: an {@link EndCardItem} whose scene is its type.
 */
public class EndCardBean extends EndCardItem {
    public final String type;

    public EndCardBean(int templateId, String type, String next) {
        super(templateId, type, next);
        this.type = type;
    }
}
