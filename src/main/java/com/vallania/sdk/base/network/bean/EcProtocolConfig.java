package com.vallania.sdk.base.network.bean;

/**
 * What the end card bridge tells the page: the text limits of the template and the protocol mode.
 */
public class EcProtocolConfig {
    public int maxLines;
    public int textSize;
    public int mode;
}
