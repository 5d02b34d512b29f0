/*
 * Builds an end card config from a unit config and ad response, returning an all-zero config when
 * either input is null or the card type is 0.
 */
package com.vallania.sdk.flow.components.endcard;

import com.vallania.sdk.base.common.setting.model.SettingUnitConfig;
import com.vallania.sdk.base.network.AdResponse;

/**
 * End card config factory
 */
public abstract class EndCardConfigFactory {

    /**
     * create end card config
     */
    public static EndCardConfig create(SettingUnitConfig config,
                                       AdResponse resp) {
        if (config == null || config.endCardType == 0 || resp == null) {
            return new EndCardConfig(0, 0, 0);
        }

        int cardType = config.endCardType;
        int showDelay;
        int closeDelay;

        // A negative delay takes the default, so -1 gives 3 here and 5 for the close delay.
        showDelay = config.showDelay < 0 ? 3 : Math.max(0, config.showDelay);
        closeDelay = config.closeDelay < 0 ? 5 : Math.max(0, config.closeDelay);

        // Any other card type becomes 0 but keeps the computed delays.
        if (cardType == 1 || cardType == 2) {
            return new EndCardConfig(cardType, showDelay, closeDelay);
        } else {
            return new EndCardConfig(0, showDelay, closeDelay);
        }
    }
}
