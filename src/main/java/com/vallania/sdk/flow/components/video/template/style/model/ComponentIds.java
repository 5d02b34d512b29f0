package com.vallania.sdk.flow.components.video.template.style.model;

/**
 * View id names of the template components that can carry a component style.
 */
public final class ComponentIds {
    public static final String[] ALL_IDS = {
            "container_video_view",
            "cta_banner",
            "cta_card",
            "cta_pop",
            "cta_button",
            "accessory",
            "endcard_root_view",
            "endcard_cta_view",
            "endcard_cta_button",
            "cta_install_popup_content"
    };

    private ComponentIds() {
    }
}
