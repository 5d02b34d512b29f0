/*
 * Makes the final end card choice from flags computed by PostVideoRouterComponent.routeImageUrl.
 * It checks FileCache where a URL must already be present, then posts a NavigateTask for the
 * chosen scene through ExecutorHolder. Checks run in order: a cached companion image, then the
 * first template flag, then a cached image_url, with endcard2_display as the fallback.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.executor.ExecutorHolder;

class RouteDecisionTask implements Runnable{

    public final boolean hasCompanionResource;
    public final String companionUrl;
    /**
     * Receives the supported endcard1 template result from routeImageUrl; when it is true,
     * endcard1_display is chosen without any cache check.
     */
    public final boolean hasImageUrl;
    /**
     * Receives the non-GIF image_url result. It leads to endcard1_display only when FileCache
     * reports imageUrl as cached or existing.
     */
    public final boolean hasEndcard1Template;
    public final String imageUrl;

    public final PostVideoRouterComponent router;
    public RouteDecisionTask(PostVideoRouterComponent router,
                      boolean hasCompanionResource, String companionUrl,
                      boolean hasImageUrl,boolean hasEndcard1Template,
                      String imageUrl){
        this.router = router;
        this.hasCompanionResource = hasCompanionResource;
        this.companionUrl =companionUrl;
        this.hasImageUrl =hasImageUrl;
        this.hasEndcard1Template = hasEndcard1Template;
        this.imageUrl =imageUrl;
    }

    @Override
    public final void run(){
        // 1. 检查 companion 资源是否缓存
        // 1. Check if companion resource is cached
        if (hasCompanionResource) {
            // Either cache lookup is enough. An uncached companion does not end the checks; they
            // move on to the end card options.
            boolean isCached = FileCache.isCached(100, companionUrl) || FileCache.exists(100, companionUrl);
            if (isCached) {
                // companion_type 2: 已缓存的 companion 图片
                // companion_type 2: cached companion image
                if (router.context != null) {
                    // companion_type 2 is stored before the navigation is posted, so it is already
                    // in the context when NavigateTask runs.
                    router.context.put("companion_type", Integer.valueOf(2));
                }
                // Navigation is posted through ExecutorHolder rather than called here, and
                // NavigateTask checks the context again when it runs.
                ExecutorHolder.executor.post(new NavigateTask(router, "vast_companion"));
                return;
            }
        }
        // 2. 支持的 endcard1 模板直接导航
        // 2. Supported endcard1 template navigates directly
        if (hasImageUrl) {
            ExecutorHolder.executor.post(new NavigateTask(router, "endcard1_display"));
            return;
        }
        //此处需要判断是否缓存好图片了
        if (hasEndcard1Template) {
            boolean isCached = FileCache.isCached(100, imageUrl) || FileCache.exists(100, imageUrl);
            if (isCached) {
                // 直接导航
                ExecutorHolder.executor.post(new NavigateTask(router, "endcard1_display"));
                return;
            }
        }
        // 3. 回退 End Card 2
        // 3. Fallback to End Card 2
        ExecutorHolder.executor.post(new NavigateTask(router, "endcard2_display"));

    }
}
