package com.vallania.sdk.base.common;

/** SdkInitConfiguration under the name VallaNiaAds and SdkInitTask use; Builder.build() makes it. */
public class InitConfig extends SdkInitConfiguration {
    InitConfig(Builder builder) {
        super(builder);
    }
}
