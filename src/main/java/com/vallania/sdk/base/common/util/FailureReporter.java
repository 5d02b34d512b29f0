/*
 * report passes both arguments unchanged to ComponentErrorHandler.showFailedError and adds no
 * checks, logging or handling of its own.
 */
package com.vallania.sdk.base.common.util;

import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;

/** The name another version gives {@link ComponentErrorHandler#showFailedError}. */
public abstract class FailureReporter {

    public static void report(ComponentContext ctx, ComponentError error) {
        ComponentErrorHandler.showFailedError(ctx, error);
    }
}
