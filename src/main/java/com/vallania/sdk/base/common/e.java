package com.vallania.sdk.base.common;

import java.util.Map;

/**
 * The ad controller under its obfuscated name, as the 2.0.4.2 RewardAd facade calls it: d() is
 * isReady, a(options) load, a(adm, options) load by bid, e() show. AdController implements it.
 */
public interface e {
    boolean d();

    void a(Map options);

    void a(String adm, Map options);

    void e();
}
