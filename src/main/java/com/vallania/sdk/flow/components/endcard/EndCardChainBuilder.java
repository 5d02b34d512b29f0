/*
 * Turns a response's end-card beans into an EndCardChain and picks the first card whose template
 * resources are ready. buildChain filters the beans once, keeping "vast_companion" cards
 * unconditionally and other cards only when isSceneReady passes. findReady later walks the chain
 * from its cursor, moving the cursor forward past cards that are not ready. The async variants run
 * the same work in a BackgroundJob and hand the result to a callback, and isSceneReady counts a
 * zero template id, a missing layer or any failure as ready.
 */
package com.vallania.sdk.flow.components.endcard;

import com.vallania.sdk.base.common.TextConcat;
import com.vallania.sdk.base.common.executor.BackgroundJob;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.EndCardBean;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateLayer;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateHelper;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public abstract class EndCardChainBuilder {

    /**
     * The callback is checked before the job runs, so a null callback throws here rather than
     * after the chain is built.
     */
    public static void buildChainAsync(List<EndCardBean> beans, AdResponse response,
        int variant, ChainCallback callback) {
        BackgroundJob job = new BackgroundJob(() -> {
            return buildChain(beans, response, variant);
        });
        Objects.requireNonNull(callback);
        job.consumer = result -> callback.onChainReady((EndCardChain) result);
        job.executeLight();
    }

    /**
     * findReady moves chain.index forward as it skips cards, so the job changes the chain that is
     * passed in.
     */
    public static void findReadyAsync(EndCardChain chain, AdResponse response,
        int variant, ReadyBeanCallback callback) {
        BackgroundJob job = new BackgroundJob(() -> {
            return findReady(chain, response, variant);
        });
        Objects.requireNonNull(callback);
        job.consumer = result -> callback.onReady((EndCardBean) result);
        job.executeLight();
    }

    public static EndCardChain buildChain(List<EndCardBean> beans, AdResponse response, int variant) {
        ArrayList<EndCardBean> chainBeans = new ArrayList<>(beans.size());
        Iterator<EndCardBean> iterator = beans.iterator();

        while (true) {
            while (true) {
                EndCardBean bean;
                String type;
                do {
                    if (!iterator.hasNext()) {
                        return new EndCardChain(chainBeans);
                    }

                    bean = iterator.next();
                } while (bean == null);

                type = bean.type;
                // Breaking out of the inner loop only restarts it, so template_play beans are
                // skipped without being added.
                if ("template_play".equals(type)) {
                    break;
                }

                if ("vast_companion".equals(type)) {
                    chainBeans.add(bean);
                } else if (isSceneReady(bean, response, variant)) {
                    chainBeans.add(bean);
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardChainBuilder] build-skip (resource not ready): " + type + ", templateId=" + bean.templateId);
                }
            }
        }
    }

    /**
     * Example: with cards [A, B, C] at index 0 and only C ready, the index ends at 2 and C is
     * returned; if none is ready the index stays on the last card and null is returned.
     */
    public static EndCardBean findReady(EndCardChain chain, AdResponse response, int variant) {
        EndCardBean bean = chain.current();
        while (bean != null) {
            if (isSceneReady(bean, response, variant)) {
                return bean;
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardChainBuilder] advance-skip (resource not ready): " + bean.type + ", templateId=" + bean.templateId);
            if (!chain.cards.isEmpty() && chain.index < chain.cards.size() - 1) {
                ++chain.index;
                bean = chain.current();
            } else {
                bean = null;
            }
        }

        return null;
    }

    public static boolean isSceneReady(EndCardBean bean, AdResponse response, int variant) {
        try {
            int templateId = bean.templateId;
            // Cards with templateId 0 skip the layer check and count as ready.
            if (templateId == 0) {
                return true;
            }

            HashSet templateIds = EndCardTemplateIds.templateIds;
            EndCardTemplateLayer layer = EndCardTemplateHelper.createLayerById(templateId, variant);
            // A missing layer for this id and variant also counts as ready; otherwise the layer
            // decides from the response.
            return layer == null ? true : layer.isAvailable(response);
        } catch (Throwable error) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TextConcat.concat("    >> [EndCardChainBuilder] isSceneReady Failed, keep scene: ", error));
            return true;
        }
    }

    /** Receives the built end card chain. */
    public interface ChainCallback {
        void onChainReady(EndCardChain chain);
    }

    /** Receives the first ready end card of a chain, or null. */
    public interface ReadyBeanCallback {
        void onReady(EndCardBean bean);
    }
}
