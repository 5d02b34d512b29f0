/*
 * Runnable posted by RouteDecisionTask that navigates the router's context to a target key, and
 * does nothing when that context is null.
 */
package com.vallania.sdk.flow.components;

class NavigateTask implements Runnable {
    public final PostVideoRouterComponent router;
    public final String target;

    public NavigateTask(PostVideoRouterComponent router, String target) {
        this.router = router;
        this.target = target;
    }

    @Override
    public final void run() {
        if (router.context == null) return;
        router.context.navigate(target);
    }
}
