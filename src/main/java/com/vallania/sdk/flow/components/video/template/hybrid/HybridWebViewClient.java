/*
 * Serves a hybrid template page inside a WebView. Requests under urlPrefix are answered from files
 * in rootDir, other requests from WebResourceCache, and anything left over falls through to the
 * base client. Navigation to foreign URLs goes to the jump listener instead of loading. Page
 * completion and render-process loss are forwarded to their listeners. All listeners are held
 * weakly, so one that has been collected simply receives nothing.
 */
package com.vallania.sdk.flow.components.video.template.hybrid;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.webview.BaseAdWebViewClient;
import com.vallania.sdk.base.common.webview.WebResourceCache;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

/** 拦截本地资源与缓存资源的 WebViewClient */
public final class HybridWebViewClient extends BaseAdWebViewClient {

    public final File rootDir;                           // 本地资源根目录
    public final String urlPrefix;                       // H5 URL 前缀
    public final WeakReference<HybridJumpListener> jumpListenerRef;  // 跳转监听器（弱引用，可为 null）
    public final WeakReference<HybridRenderListener> renderListenerRef;       // 渲染进程退出监听器（弱引用）
    /** WebView 页面加载完成监听 onPageFinished · 弱引用 */
    public final WeakReference<HybridPageListener> pageListenerRef;
    /** rootDir 的规范路径，用于校验拼接后的文件不逃出目录 */
    public final String rootCanonicalPath;

    /**
     * 构造；rootDir 作为相对 URL 的沙盒根目录，用于 interceptLocal 的路径穿越防护
     */
    public HybridWebViewClient(File rootDir, String urlPrefix,
                               HybridRenderListener renderListener, HybridJumpListener listener, HybridPageListener pageListener) {
        super();
        this.rootDir = rootDir;
        this.urlPrefix = urlPrefix;
        this.renderListenerRef = new WeakReference<>(renderListener);
        this.jumpListenerRef = listener != null ? new WeakReference<>(listener) : null;
        String canonical;
        // The canonical root is resolved once here so that interceptLocal can compare every
        // resolved file against it; a failure is swallowed rather than failing construction.
        try {
            canonical = rootDir.getCanonicalPath();
        } catch (Exception e) {
            canonical = "";
        }
        this.rootCanonicalPath = canonical;
        this.pageListenerRef = new WeakReference<>(pageListener);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url){
        // Returning false lets the WebView load the URL itself; returning true means the listener
        // took it. Without a live listener every URL loads normally.
        HybridJumpListener l = jumpListenerRef != null ? jumpListenerRef.get() : null;
        if (l == null){
            super.shouldOverrideUrlLoading(view, url);
            return false;
        }
        if (TextUtils.isEmpty(url)){
            super.shouldOverrideUrlLoading(view, url);
            return false;
        }
        // The SDK scheme, the local prefix, and about:, javascript: and data: URLs stay inside the
        // WebView; any other URL, such as an https page, is treated as a jump.
        if (TextUtils.isEmpty(url) || url.startsWith("vallania://") || (!TextUtils.isEmpty(urlPrefix)&&url.startsWith(urlPrefix))
                || url.startsWith("about:") || url.startsWith("javascript:") || url.startsWith("data:")){
            super.shouldOverrideUrlLoading(view, url);
            return false;
        }
        // A throwing listener is only logged, and the URL is still reported as handled, so the
        // WebView does not load it.
        try {
            l.onJumpUrl(url);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("[HybridWebViewClient] onJumpUrl failed: ", e));
        }
        return true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridWebViewClient] onPageFinished ");
        // 通知页面加载完成
        HybridPageListener listener = pageListenerRef.get();
        if (listener != null){
            listener.onPageFinished(view, url);
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (request == null || request.getUrl() == null){
            return super.shouldInterceptRequest(view, request);
        }
        String url = request.getUrl().toString();
        // Local files take priority: a prefixed URL is served from rootDir when the file exists,
        // and is looked up in WebResourceCache only otherwise.
        WebResourceResponse local = interceptLocal(url);//匹配 h5 本地地址的请求
        if (local != null) {
            return local;
        }
        WebResourceResponse cached;
        if (TextUtils.isEmpty(url)) {
            cached = null;
        } else if (url.startsWith("vallania://")) {
            String rest = url.substring(11);
            WebResourceResponse httpsCached = WebResourceCache.getCachedResponse("https://" + rest);
            cached = httpsCached != null ? httpsCached : WebResourceCache.getCachedResponse("http://" + rest);
        } else {
            cached = WebResourceCache.getCachedResponse(url);
        }
        if (cached != null) {return cached;}
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Deprecated String overload; it applies the same local-then-cache order as the
        // request-based overload above.
        WebResourceResponse local = interceptLocal(url);//匹配 h5 本地地址的请求
        if (local != null){
            return local;
        }
        WebResourceResponse cached;
        if (TextUtils.isEmpty(url)) {
            cached = null;
        } else if (url.startsWith("vallania://")) {
            String rest = url.substring(11);
            WebResourceResponse httpsCached = WebResourceCache.getCachedResponse("https://" + rest);
            cached = httpsCached != null ? httpsCached : WebResourceCache.getCachedResponse("http://" + rest);
        } else {
            cached = WebResourceCache.getCachedResponse(url);
        }
        if (cached != null) {return cached;}
        return super.shouldInterceptRequest(view, url);
    }


    /** WebView 渲染进程退出时回调；返回 true 阻止 WebView crash */
    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // 1. 判 crash vs 杀进程，打印进日志方便回溯 (仅 api 26+ 有 didCrash 字段)
        boolean didCrash = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && detail != null && detail.didCrash();
        // didCrash is false both when the renderer was killed and below API 26, where the field is
        // not read.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "[HybridWebViewClient] onRenderProcessGone didCrash=" + didCrash);
        // 2. 调用父类处理
        super.onRenderProcessGone(view, detail);
        // 3. 通知 Component fallback
        HybridRenderListener l = renderListenerRef.get();
        // The listener lets the component fall back. Returning true tells the system that the app
        // handled the loss; returning false would let it terminate the app process.
        if (l != null){
            l.onRenderGone();
        }
        // 4. 返 true 阻止系统 crash
        return true;
    }


    /**
     * Maps a prefixed URL to a file under rootDir. It returns null for no match, a missing file, a
     * directory, a path outside the root, or any exception, and the caller then falls back to the
     * cache.
     */
    public final WebResourceResponse interceptLocal(String url) {
        if (TextUtils.isEmpty(url) || rootDir == null || TextUtils.isEmpty(urlPrefix)) {return null;}
        if (!url.startsWith(urlPrefix)) {return null;}
        try {
            String rest = url.substring(urlPrefix.length());
            // The fragment is cut before the query, and only then is the rest decoded. With
            // urlPrefix P, P + js/app.js?v=2#top becomes js/app.js, and an encoded %3F stays part
            // of the file name.
            int hashIdx = rest.indexOf('#');
            if (hashIdx != -1) {rest = rest.substring(0, hashIdx);}
            int qIdx = rest.indexOf('?');
            if (qIdx != -1) {rest = rest.substring(0, qIdx);}
            rest = Uri.decode(rest);
            if (TextUtils.isEmpty(rest)) {return null;}
            // 防路径穿越：规范化后必须仍在 rootDir 内
            File target = new File(rootDir, rest);
            // Canonicalisation resolves .. segments, so a rest of ../other/x.js lands outside
            // rootDir and is rejected. The separator suffix keeps a sibling directory such as
            // root2 from passing the prefix check for root.
            String canonical = target.getCanonicalPath();
            if (!canonical.equals(rootCanonicalPath)
                    && !canonical.startsWith(rootCanonicalPath + File.separator)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "[HybridWebViewClient] block path traversal: " + url);
                return null;
            }
            if (target.exists() && !target.isDirectory()) {
                // The open FileInputStream is handed to the WebView inside the response. The
                // wildcard CORS header lets scripts from any origin fetch these files.
                WebResourceResponse resp = new WebResourceResponse(
                        getMimeType(rest), "UTF-8", new FileInputStream(target));
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Access-Control-Allow-Origin", "*");
                resp.setResponseHeaders(headers);
                return resp;
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("[HybridWebViewClient] interceptLocal failed: ", e));
        }
        return null;
    }

    /** 根据文件名推断 MIME */
    public static String getMimeType(String name) {
        // When MimeTypeMap yields no extension, the text after the last dot is used instead.
        String ext = MimeTypeMap.getFileExtensionFromUrl(name);
        if (TextUtils.isEmpty(ext)) {
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                ext = name.substring(dot + 1);
            }
        }
        if (!TextUtils.isEmpty(ext)) {
            // Lowercasing with Locale.US makes app.JS match js. The fixed cases are checked before
            // the system table, and a missing or unknown extension ends as
            // application/octet-stream.
            String e = ext.toLowerCase(Locale.US);
            switch (e) {
                case "js":   return "application/javascript";
                case "css":  return "text/css";
                case "html":
                case "htm":  return "text/html";
                case "json": return "application/json";
            }
            String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(e);
            if (!TextUtils.isEmpty(m)) {
                return m;
            }
        }
        return "application/octet-stream";
    }
}
