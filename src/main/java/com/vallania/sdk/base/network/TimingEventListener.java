/*
 * Measures how long each phase of one OkHttp call takes and reports the timings when the call
 * ends. Each start callback stores System.nanoTime() in its own field, and the matching end
 * callback appends "phase:milliseconds," to eventLog, so entries appear in the order the phases
 * finish. callEnd appends the total and the URL and passes the whole string to the report
 * listener. That listener is held weakly and is skipped once it has been collected.
 */
package com.vallania.sdk.base.network;

import okhttp3.EventListener;

import java.lang.ref.WeakReference;

/**
 * OkHttp 时间统计监听器
 * 记录HTTP请求各阶段耗时，请求结束时交给 TimingReportListener
 */
public final class TimingEventListener extends EventListener {

    public final String url;
    public final StringBuilder eventLog;
    /**
     * Weak, so this listener does not keep the report listener alive; a null reference or a
     * collected listener drops the report without notice.
     */
    public final WeakReference<TimingReportListener> listenerRef;

    /**
     * Start timestamps from System.nanoTime(), usable only as differences against a later
     * nanoTime() reading.
     */
    public long totalStartNanos;
    public long dnsStartNanos;
    public long connectStartNanos;
    public long secureStartNanos;
    public long requestHeaderStartNanos;
    public long responseHeaderStartNanos;
    public long responseBodyStartNanos;

    public TimingEventListener(String url, WeakReference<TimingReportListener> listenerRef) {
        this.url = url;
        this.eventLog = new StringBuilder();
        this.listenerRef = listenerRef;
    }

    @Override
    public void callStart(okhttp3.Call call) {
        totalStartNanos = System.nanoTime();
    }

    @Override
    public void dnsStart(okhttp3.Call call, String domainName) {
        dnsStartNanos = System.nanoTime();
    }

    @Override
    public void dnsEnd(okhttp3.Call call, String domainName, java.util.List<java.net.InetAddress> addresses) {
        // Integer division truncates to whole milliseconds: 12,999,999 ns gives 12.
        long costMs = (System.nanoTime() - dnsStartNanos) / 1_000_000;
        eventLog.append("dns:").append(costMs).append(",");
    }

    @Override
    public void connectStart(okhttp3.Call call, java.net.InetSocketAddress address, java.net.Proxy proxy) {
        connectStartNanos = System.nanoTime();
    }

    @Override
    public void connectEnd(okhttp3.Call call, java.net.InetSocketAddress address, java.net.Proxy proxy, okhttp3.Protocol protocol) {
        long costMs = (System.nanoTime() - connectStartNanos) / 1_000_000;
        // If OkHttp connects more than once, each connectEnd appends its own entry, measured from
        // the latest connectStart.
        eventLog.append("connect:").append(costMs).append(",");
    }

    @Override
    public void secureConnectStart(okhttp3.Call call) {
        secureStartNanos = System.nanoTime();
    }

    @Override
    public void secureConnectEnd(okhttp3.Call call, okhttp3.Handshake handshake) {
        long costMs = (System.nanoTime() - secureStartNanos) / 1_000_000;
        eventLog.append("secure:").append(costMs).append(",");
    }

    @Override
    public void requestHeadersStart(okhttp3.Call call) {
        requestHeaderStartNanos = System.nanoTime();
    }

    @Override
    public void requestHeadersEnd(okhttp3.Call call, okhttp3.Request request) {
        long costMs = (System.nanoTime() - requestHeaderStartNanos) / 1_000_000;
        eventLog.append("reqHeader:").append(costMs).append(",");
    }

    @Override
    public void responseHeadersStart(okhttp3.Call call) {
        responseHeaderStartNanos = System.nanoTime();
    }

    @Override
    public void responseHeadersEnd(okhttp3.Call call, okhttp3.Response response) {
        long costMs = (System.nanoTime() - responseHeaderStartNanos) / 1_000_000;
        eventLog.append("respHeader:").append(costMs).append(",");
    }

    @Override
    public void responseBodyStart(okhttp3.Call call) {
        responseBodyStartNanos = System.nanoTime();
    }

    @Override
    public void responseBodyEnd(okhttp3.Call call, long byteCount) {
        long costMs = (System.nanoTime() - responseBodyStartNanos) / 1_000_000;
        eventLog.append("respBody:").append(costMs).append(",");
    }

    @Override
    public void callEnd(okhttp3.Call call) {
        // Example final log:
        // "dns:5,connect:40,secure:30,reqHeader:0,respHeader:120,respBody:3,total:210,url:"
        // followed by the URL; phases that never ran have no entry.
        long totalCostMs = (System.nanoTime() - totalStartNanos) / 1_000_000;
        eventLog.append("total:").append(totalCostMs).append(",");
        eventLog.append("url:").append(url);

        if (listenerRef != null) {
            TimingReportListener listener = listenerRef.get();
            if (listener != null) {
                listener.onReport(eventLog.toString());
            }
        }
    }
}
