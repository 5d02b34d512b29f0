package com.vallania.sdk.flow.components.helper;

/**
 * Told once an ad click has passed the quick-click guard, with whether a loading view was shown.
 * The versions implement it as onResult, handleClick, onClick or onClickHandled; each forwards to
 * the next, so a caller of any name reaches the one implemented.
 */
public interface ClickCallback {
    default void onResult(boolean withLoading) { handleClick(withLoading); }

    default void handleClick(boolean withLoading) { onClick(withLoading); }

    default void onClick(boolean withLoading) { onClickHandled(withLoading); }

    default void onClickHandled(boolean withLoading) {}
}
