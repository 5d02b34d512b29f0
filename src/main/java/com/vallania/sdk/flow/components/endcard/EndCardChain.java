/*
 * Holds an immutable list of end cards with a cursor into it; the builder moves the cursor past
 * cards whose resources are not ready, and current() reads the card at the cursor.
 */
package com.vallania.sdk.flow.components.endcard;

import com.vallania.sdk.base.network.bean.EndCardBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class EndCardChain {

    public final List<EndCardBean> cards;

    public int index = 0;

    /**
     * Drops null beans and "template_play" beans; if copying fails for any reason the chain is
     * left empty rather than partly filled.
     */
    public EndCardChain(ArrayList<EndCardBean> beans) {
        List<EndCardBean> cardList;
        if (beans.isEmpty()) {
            cardList = Collections.emptyList();
        } else {
            try {
                ArrayList<EndCardBean> filtered = new ArrayList<>(beans.size());
                Iterator<EndCardBean> iterator = beans.iterator();

                while (true) {
                    if (!iterator.hasNext()) {
                        cardList = Collections.unmodifiableList(filtered);
                        break;
                    }

                    EndCardBean bean = iterator.next();
                    if (bean != null && !"template_play".equals(bean.type)) {
                        filtered.add(bean);
                        continue;
                    }
                }
            } catch (Throwable error) {
                cardList = Collections.emptyList();
            }
        }

        this.cards = cardList;
    }

    public final EndCardBean current() {
        // Returns null instead of throwing when the index is out of range, e.g. index 2 on a
        // two-card list, so callers treat null as the end of the chain.
        return this.index >= 0 && this.index < this.cards.size() ? this.cards.get(this.index) : null;
    }
}
