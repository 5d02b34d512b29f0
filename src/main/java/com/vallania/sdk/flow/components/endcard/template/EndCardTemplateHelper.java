/*
 * Chooses and binds the end card layer for an ad. createLayer tries a dedicated template when the
 * feature is enabled and the version or response qualifies, skipping any version already recorded
 * in the component context, and tracks the outcome. Otherwise it falls back to one of two default
 * layers chosen by fallbackEndcardVersion. createLayerById maps a version to a layer class, and
 * HTML-supported versions get a hybrid layer. The set of rendered versions lives in the context
 * under one key, so each version renders as a template layer at most once per context.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.Dips;
import com.vallania.sdk.base.common.util.HeaderViewHelper;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.HtmlTemplate;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.video.template.hybrid.EndcardHybridLayer;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.HashSet;
import java.util.Set;

public abstract class EndCardTemplateHelper {

    public static EndCardTemplateLayer createLayer(
            boolean isEnabled,
            int fallbackEndcardVersion,
            int templateVersion,
            int orientation,
            AdResponse adResponse,
            FrameLayout parent,
            BaseFullscreenContainer.ContainerCallback containerCallback,
            ComponentContext context
    ) {
        // Stays null unless a template layer is created and bound, and a null value here is what
        // sends control to the fallback block below.
        EndCardTemplateLayer layer = null;
        if (isEnabled) {
            // 检测是否需要匹配新模板
            boolean shouldMatchNew = adResponse != null
                    && (templateVersion == EndCardTemplateIds.TEMPLATE_2602
                    || templateVersion == EndCardTemplateIds.TEMPLATE_2603
                    || HtmlTemplate.isVersionSupported(templateVersion)
                    || adResponse.getTemplateData() != null);

            // Templates 2602, 2603 and HTML-supported versions qualify on their version alone,
            // while 2601 needs template data in the response. For example, 2601 with null template
            // data goes straight to the fallback, with no tracking event.
            if (shouldMatchNew) {
                // 检查context的Set中是否已存在该templateVersion
                boolean shouldCreate = true;
                if (context != null) {
                    // The rendered set is shared through the context. A second call for the same
                    // version in the same context, for example 2603 twice, returns a fallback
                    // layer and records no match event.
                    Object renderedTemplatesObj = context.get("endcard_rendered_template_ids");
                    if (renderedTemplatesObj instanceof Set) {
                        Set<Integer> renderedTemplates = (Set<Integer>) renderedTemplatesObj;
                        if (renderedTemplates.contains(templateVersion)) {
                            // 已存在，不创建layer
                            shouldCreate = false;
                        }
                    }
                }

                if (shouldCreate) {
                    // Only the three fixed ids or an HTML-supported version get a layer. Any other
                    // qualifying version, for example one that has template data but an unknown
                    // id, is tracked as unmatched and falls back.
                    if (EndCardTemplateIds.templateIds.contains(templateVersion) || HtmlTemplate.isVersionSupported(templateVersion)) {
                        try {
                            // 创建layer
                            layer = createLayerById(templateVersion, orientation);
                            if (layer != null) {
                                layer.bind(parent, containerCallback, adResponse);
                                // isReady is read right after bind and reported as is_main_image;
                                // the default layer always reports false.
                                boolean isMainImage = layer.isReady();
                                // 统计模板是否是主图
                                trackMatchResult(context, orientation, true, isMainImage);
                                // 创建成功，将templateVersion添加到Set中
                                if (context != null) {
                                    // The set is created on the first success, so a version is
                                    // recorded only after bind returned without throwing.
                                    Set<Integer> renderedTemplates;
                                    Object renderedTemplatesObj = context.get("endcard_rendered_template_ids");
                                    if (renderedTemplatesObj instanceof Set) {
                                        renderedTemplates = (Set<Integer>) renderedTemplatesObj;
                                    } else {
                                        renderedTemplates = new HashSet<>();
                                        context.put("endcard_rendered_template_ids", renderedTemplates);
                                    }
                                    renderedTemplates.add(templateVersion);
                                }
                            } else {
                                // 创建失败，走到后边创建降级layer
                                // 统计模板匹配结果：未匹配到（未知的模板）
                                trackMatchResult(context, orientation, false, false);
                            }
                        } catch (Exception e) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                    "    >> [EndCardTemplateHelper] layer build failed, templateId=" + templateVersion + ": " + e);
                            // On an exception the container is told the template version through
                            // onStateChanged, and the layer is dropped in favour of the fallback.
                            if (containerCallback != null) {
                                containerCallback.onStateChanged(templateVersion);
                            }
                            // 统计模板匹配结果：匹配失败（创建异常）
                            trackMatchResult(context, orientation, false, false);
                            layer = null;
                        }
                    } else {
                        // 统计模板匹配结果：未匹配到（不支持的模板）
                        trackMatchResult(context, orientation, false, false);
                    }
                }
            }
        }

        if (layer == null) {
            EndCardTemplate fallbackLayer;
            // Only a fallback version of 2602 picks the first default layer. Any other value,
            // including 0, gets the second default layer styled as 2603.
            if (fallbackEndcardVersion == EndCardTemplateIds.TEMPLATE_2602) {
                fallbackLayer = new EndCardDefault1Layer(orientation);
                fallbackLayer.styleVersion = EndCardTemplateIds.TEMPLATE_2602;
            } else {
                fallbackLayer = new EndCardDefault2Layer(orientation);
                fallbackLayer.styleVersion = EndCardTemplateIds.TEMPLATE_2603;
            }
            try {
                // A fallback whose bind throws is still returned, so createLayer never returns
                // null.
                fallbackLayer.bind(parent, containerCallback, adResponse);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        VideoLogFormatter.format("    >> [EndCardTemplateHelper] fallback layer init failed: ", e));
            }
            layer = fallbackLayer;
        }

        return layer;
    }

    /**
     * 对关闭按钮所在容器及顶部控件应用顶部安全区间距。
     */
    public static void applyTopSafeArea(View rootLayout) {
        if (rootLayout == null) return;
        try {
            android.view.View closeView = rootLayout.findViewById(R.id.ad_close);
            android.view.View navButtonRoot = rootLayout.findViewById(R.id.endcard_nav_button_root);
            android.view.View disclaimerMenu = rootLayout.findViewById(R.id.disclaimerMenu);

            // navHost stays null when no close button is found or its parent is not a View. The
            // spacing helper is still called with the three controls.
            android.view.View navHost = null;
            if (closeView != null && closeView.getParent() instanceof android.view.View) {
                navHost = (android.view.View) closeView.getParent();
            }

            // Passes the host, MATCH_PARENT and a 4dp value converted by Dips; HeaderViewHelper
            // does the actual adjustment.
            HeaderViewHelper.adjustTopSpacing(
                    navHost,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Dips.dpToPx(4),
                    closeView, navButtonRoot, disclaimerMenu
            );
        } catch (Throwable t) {
            // Catches Throwable rather than only Exception, so even errors from the view lookups
            // are just logged.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCardTemplateHelper] applyWidgetTopSafeArea failed: ", t));
        }
    }

    public static EndCardTemplateLayer createLayerById(int templateVersion, int orientation) {
        // HTML support is checked before the switch, so it takes precedence for any version it
        // accepts.
        if (HtmlTemplate.isVersionSupported(templateVersion)) {
            return new EndcardHybridLayer(orientation, templateVersion);
        }

        EndCardTemplate layer;
        switch (templateVersion) {
            case EndCardTemplateIds.TEMPLATE_2601:
                // 2601 is the only id whose layer class depends on orientation.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    layer = new EndCardLand2601Layer();
                } else {
                    layer = new EndCard2601Layer();
                }
                break;
            case EndCardTemplateIds.TEMPLATE_2602:
                layer = new EndCardDefault1Layer(orientation);
                break;
            case EndCardTemplateIds.TEMPLATE_2603:
                layer = new EndCardDefault2Layer(orientation);
                break;
            default:
                // 不存在的templateVersion
                return null;
        }
        // layer存在时只表示选择了模板类，不代表bind已成功
        layer.styleVersion = templateVersion;
        return layer;
    }

    /**
     * Sends one "endcard_template_match" event with the orientation and the matched and main-image
     * flags as 1 or 0. A tracking failure is logged and never reaches createLayer.
     */
    public static void trackMatchResult(ComponentContext context, int orientation, boolean matched, boolean isMainImage) {
        try {
            TrackManager.getInstance().track(new TrackEventData(context, "endcard_template_match")
                    .putExtraData("ort", orientation)
                    .putExtraData("matched", matched ? 1 : 0)
                    .putExtraData("is_main_image", isMainImage ? 1 : 0));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardTemplateHelper] trackMatchResult failed: ", e));
        }
    }
}
