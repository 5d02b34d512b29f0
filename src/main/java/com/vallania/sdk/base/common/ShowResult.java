package com.vallania.sdk.base.common;

/**
 * What AdController.showSession found: the session to show (null when none is ready) and whether
 * a forced recovery from the database ran.
 */
public final class ShowResult {
    public final AdSession session;
    public final boolean recovered;

    public ShowResult(AdSession session, boolean recovered) {
        this.session = session;
        this.recovered = recovered;
    }
}
