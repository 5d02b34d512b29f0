package com.vallania.sdk.base.network.bean;

/**
 * The fields of an ad's disclaimer ("disclaimer" in the ad answer), as the end card containers
 * read them; the parsed form is {@link AdDisclosure}.
 */
public class Disclaimer {
    public String text;
    public int percent;
    public String aboutAdvertiserLink;
    public String advertiserInfo;
    public String recommendationsRules;
    public String erid;
}
