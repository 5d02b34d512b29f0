package com.vallania.sdk.flow.components.video.template;

import android.content.res.Configuration;

/**
 * L3 工厂类。
 * <p>
 * 根据 templateId 创建对应的 {@link BaseTemplateLayer} 子类实例。
 */
public abstract class TemplateLayerFactory {

    /**
     * 创建模板层实例。
     *
     * @param templateId 模板 ID
     * @param orientation 广告创意屏幕方向
     * @return 对应的 BaseTemplateLayer 实例，未匹配返回 null
     */
    public static BaseTemplateLayer create(int templateId, int orientation) {
        // IDs 1201 to 1203 share one landscape class, all other IDs ignore orientation, and an
        // unknown ID returns null, which callers must handle.
        return switch (templateId) {
            case 1200 -> new Template1200Layer();
            case 1201 -> orientation == Configuration.ORIENTATION_LANDSCAPE ? new HorizontalTemplateLayer() : new Template1201Layer();
            case 1202 -> orientation == Configuration.ORIENTATION_LANDSCAPE ? new HorizontalTemplateLayer() : new Template1202Layer();
            case 1203 -> orientation == Configuration.ORIENTATION_LANDSCAPE ? new HorizontalTemplateLayer() : new Template1203Layer();
            case 1204 -> new Template1200Layer(); // no 1204 layer exists in any version: the default template
            case 1205 -> new Template1205Layer();
            case 1206 -> new Template1206Layer();
            case 1207 -> new Template1207Layer();
            case 1208 -> new Template1208Layer();
            case 1209 -> new Template1209Layer();
            case 1210 -> new WebViewTemplateLayer();
            default -> null;
        };
    }
}
