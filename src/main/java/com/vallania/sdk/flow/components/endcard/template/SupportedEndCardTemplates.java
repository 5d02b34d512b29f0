/*
 * Holds the end card template ids that the helper accepts, here only TEMPLATE_2601; IDS refers to
 * the same set.
 */
package com.vallania.sdk.flow.components.endcard.template;

import java.util.Arrays;
import java.util.HashSet;

public abstract class SupportedEndCardTemplates {

    public static final HashSet<Integer> supportedIds = new HashSet<>(Arrays.asList(
            EndCardTemplateIds.TEMPLATE_2601
    ));

    public static final HashSet<Integer> IDS = supportedIds;

}
