package com.vallania.sdk.base.common.endcard;

import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.flow.context.ComponentContext;

/**
 * The end card web view listener (EndCardWebViewComponent) under the name the video presenter
 * gives the end card's web view.
 */
public class EndCardClickListener extends EndCardWebViewComponent {
    public EndCardClickListener(Companion companion, AdResponse adResponse, ComponentContext adContext) {
        super(companion, adResponse, adContext);
    }
}
