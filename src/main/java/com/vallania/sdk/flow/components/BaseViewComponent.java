package com.vallania.sdk.flow.components;

/**
 * A component that puts a view on screen (inside AdActivity or a banner) and stays the activity's
 * active component until another replaces it. AdActivity asks it about back presses through
 * isBlocking and releases it through reset; the view components implement these as
 * handleBackPressed and onSupersede.
 */
public abstract class BaseViewComponent extends BaseComponent {

    @Override
    public boolean isBlocking() {
        return handleBackPressed();
    }

    public boolean handleBackPressed() {
        return true;
    }

    @Override
    public void reset() {
        onSupersede();
    }

    public void onSupersede() {
    }
}
