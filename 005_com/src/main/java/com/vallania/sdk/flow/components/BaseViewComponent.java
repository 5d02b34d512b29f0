package com.vallania.sdk.flow.components;

/**
 * A component that puts a view on screen (inside AdActivity or a banner) and stays the activity's
 * active component until it is reset. Back presses reach it through isBlocking, which the 2.0.2
 * components implement as handleBackPressed.
 */
public abstract class BaseViewComponent extends BaseComponent {

    @Override
    public boolean isBlocking() {
        return handleBackPressed();
    }

    public boolean handleBackPressed() {
        return true;
    }
}
