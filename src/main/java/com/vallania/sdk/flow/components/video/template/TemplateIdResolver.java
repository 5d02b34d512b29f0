package com.vallania.sdk.flow.components.video.template;

import com.vallania.sdk.base.network.bean.HybridTemplate;

/**
 * Picks the native template id to lay out: 1200 to 1210 are kept, except that 1201 to 1203 need
 * template data; anything else falls back to the default template 1200.
 */
public abstract class TemplateIdResolver {

    public static int resolveTemplateId(boolean hasTemplateData, int templateId) {
        switch (templateId) {
            case 1201:
            case 1202:
            case 1203:
                return hasTemplateData ? templateId : HybridTemplate.DEFAULT_DEF_TEMPLATE_ID;
            case 1200:
            case 1204:
            case 1205:
            case 1206:
            case 1207:
            case 1208:
            case 1209:
            case 1210:
                return templateId;
            default:
                return HybridTemplate.DEFAULT_DEF_TEMPLATE_ID;
        }
    }
}
