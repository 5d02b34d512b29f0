/*
 * Action that keeps the show-loading flag and end-card index, and calls presenter.showEndCard with
 * them only when execute runs.
 */
package com.vallania.sdk.flow.components.endcard;

public final class ShowEndCardAction implements Action {

    public final boolean showLoading;
    public final int index;
    public final EndCardController presenter;

    public ShowEndCardAction(EndCardController presenter, boolean showLoading, int index) {
        this.presenter = presenter;
        this.showLoading = showLoading;
        this.index = index;
    }

    @Override
    public void execute() {
        presenter.showEndCard(showLoading, index);
    }
}
