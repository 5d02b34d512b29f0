/*
 * Defines the ids of the three native end card templates and a set of them that createLayer checks
 * before building a native layer.
 */
package com.vallania.sdk.flow.components.endcard.template;

import java.util.Arrays;
import java.util.HashSet;

public abstract class EndCardTemplateIds {
    public static final int TEMPLATE_2601 = 2601;
    public static final int TEMPLATE_2602 = 2602;
    public static final int TEMPLATE_2603 = 2603;

    /**
     * Contains exactly the three constants above, matching the cases in createLayerById's switch.
     */
    public static final HashSet<Integer> templateIds = new HashSet<>(Arrays.asList(TEMPLATE_2601, TEMPLATE_2602, TEMPLATE_2603));
}
