/*
 * Chooses, renders and reports the end card template for an ad response. inflateTemplate returns
 * null unless three things hold: the response has template data, no template has already been
 * shown in this flow context, and the end card id is in the supported set. It then builds the
 * template for the orientation, renders it into the container and hides the shell view. It records
 * a matched event and marks the flow context, so later calls on that context return null. Every
 * failure after the id lookup is reported as unmatched through trackTemplateMatch.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEvent;

public abstract class EndCardTemplateHelper {

    public static EndCardTemplate inflateTemplate(
            int orientation,
            AdResponse adResponse,
            FrameLayout container,
            BaseFullscreenContainer.ContainerCallback callback,
            View templateShellView,
            FlowContext flowContext
    ) {
        if (adResponse == null) {
            return null;
        }

        TemplateData templateData = adResponse.getTemplateData();

        if (templateData == null) {
            return null;
        }

        if (flowContext != null) {
            // The flag is written only at the end of a successful inflate; once it is true, every
            // later call on the same flow context returns null without tracking anything.
            Boolean endCardTemplateShown = (Boolean) flowContext.get("endcard_template_shown");
            if (endCardTemplateShown != null && endCardTemplateShown) {
                return null;
            }
        }

        int templateId = adResponse.getEndcard1Id();
        // Unsupported ids are reported as unmatched, while the two earlier null returns are not
        // tracked at all.
        if (!SupportedEndCardTemplates.supportedIds.contains(templateId)) {
            trackTemplateMatch(flowContext, orientation, false, false);
            return null;
        }

        EndCardTemplate endCardTemplate = null;
        try {
            //1.create template object
            if (templateId == EndCardTemplateIds.TEMPLATE_2601) {
                // Only id 2601 builds a template: landscape picks the landscape card, and any
                // other orientation value picks the portrait one.
                if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                    endCardTemplate = new LandscapeEndCardTemplate();
                } else {
                    endCardTemplate = new EndCard2601Template();
                }
            }

            if (null == endCardTemplate) {
                trackTemplateMatch(flowContext, orientation, false, false);
                return null;
            }

            //2.render template
            endCardTemplate.render(container, callback, templateData);

            //3. update templateShellView
            if (templateShellView != null) {
                templateShellView.setVisibility(View.GONE);
            }

            // The is_main_image parameter carries the template's expanded state right after
            // render.
            trackTemplateMatch(flowContext, orientation, true, endCardTemplate.isExpanded());

            if (flowContext != null) {
                flowContext.put("endcard_template_shown", true);
            }
            return endCardTemplate;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardTemplateHelper] inflateTemplate Failed: ", e));
            trackTemplateMatch(flowContext, orientation, false, false);
            return null;
        }
    }

    public static void trackTemplateMatch(FlowContext flowContext, int orientation, boolean matched, boolean isMainImage) {
        try {
            // Flags are sent as 0/1 integers, e.g. matched=true with a collapsed card gives
            // matched=1, is_main_image=0. Tracking errors are logged and swallowed, so they never
            // abort inflation.
            EventTracker.getInstance().track(new TrackEvent(flowContext, "endcard_template_match").addParam("ort", orientation).addParam("matched", matched ? 1 : 0).addParam("is_main_image", isMainImage ? 1 : 0));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [BannerTrackerHelper] trackDestroy Failed: ", e));
        }
    }

}
