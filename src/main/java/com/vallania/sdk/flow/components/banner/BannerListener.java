package com.vallania.sdk.flow.components.banner;

/**
 * What BannerPresenter hands its container through setListener: the presenter and container the
 * container's click handlers reach, and the two button actions the fullscreen container calls.
 */
public final class BannerListener {
    public final BannerPresenter presenter;
    public final BannerContainer container;
    public final ClickActions callback;

    public BannerListener(BannerPresenter presenter, BannerContainer container) {
        this.presenter = presenter;
        this.container = container;
        this.callback = new ClickActions(presenter);
    }

    /** The fullscreen container's buttons: close2 closes the ad, the other is the choice click. */
    public static final class ClickActions {
        public final BannerPresenter presenter;

        public ClickActions(BannerPresenter presenter) {
            this.presenter = presenter;
        }

        public void onCloseClicked() {
            presenter.onCloseButtonClick();
        }

        public void onCtaClicked() {
            presenter.onChoiceClick();
        }
    }
}
