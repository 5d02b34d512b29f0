package com.vallania.sdk.flow.components.endcard;

/**
 * A deferred end card step: showing the next end card, or what to do after a confirm or a nav
 * button tap.
 */
public interface Action {
    void execute();

    default void onNavClick() { execute(); }
}
