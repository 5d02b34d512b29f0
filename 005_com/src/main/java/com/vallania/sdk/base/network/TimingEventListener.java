package com.vallania.sdk.base.network;

import com.vallania.sdk.okhttp3.EventListener;

import java.lang.ref.WeakReference;

/**
 * OkHttp 时间统计监听器
 * 记录HTTP请求各阶段耗时，请求结束时交给 TimingReportListener
 */
public final class TimingEventListener extends EventListener {

    /**
     * One instance times one call; eventLog collects "name:ms," entries, then total and url, e.g.
     * "dns:3,connect:12,secure:8,total:40,url:" followed by the url.
     */
    public final String url;
    public final StringBuilder eventLog;
    public final WeakReference<TimingReportListener> listenerRef;

    public long totalStartNanos;
    public long dnsStartNanos;
    public long connectStartNanos;
    public long secureStartNanos;
    public long requestHeaderStartNanos;
    public long responseHeaderStartNanos;
    public long responseBodyStartNanos;

    public TimingEventListener(String url, WeakReference<TimingReportListener> listenerRef) {
        this.url = url;
        // eventLog is never cleared, so a second call to a() reports the earlier entries again.
        this.eventLog = new StringBuilder();
        this.listenerRef = listenerRef;
    }

    @Override
    public void b() {
        totalStartNanos = System.nanoTime();
    }

    @Override
    public void f() {
        dnsStartNanos = System.nanoTime();
    }

    @Override
    public void e() {
        // Integer division truncates: 2_499_999 ns logs as 2. If this runs without f() first,
        // dnsStartNanos is still 0 and the figure is measured from 0.
        long costMs = (System.nanoTime() - dnsStartNanos) / 1_000_000;
        eventLog.append("dns:").append(costMs).append(",");
    }

    @Override
    public void d() {
        connectStartNanos = System.nanoTime();
    }

    @Override
    public void c() {
        long costMs = (System.nanoTime() - connectStartNanos) / 1_000_000;
        eventLog.append("connect:").append(costMs).append(",");
    }

    @Override
    public void o() {
        secureStartNanos = System.nanoTime();
    }

    @Override
    public void n() {
        long costMs = (System.nanoTime() - secureStartNanos) / 1_000_000;
        eventLog.append("secure:").append(costMs).append(",");
    }

    @Override
    public void i() {
        requestHeaderStartNanos = System.nanoTime();
    }

    @Override
    public void h() {
        long costMs = (System.nanoTime() - requestHeaderStartNanos) / 1_000_000;
        eventLog.append("reqHeader:").append(costMs).append(",");
    }

    @Override
    public void m() {
        responseHeaderStartNanos = System.nanoTime();
    }

    @Override
    public void l() {
        long costMs = (System.nanoTime() - responseHeaderStartNanos) / 1_000_000;
        eventLog.append("respHeader:").append(costMs).append(",");
    }

    @Override
    public void k() {
        responseBodyStartNanos = System.nanoTime();
    }

    @Override
    public void j() {
        long costMs = (System.nanoTime() - responseBodyStartNanos) / 1_000_000;
        eventLog.append("respBody:").append(costMs).append(",");
    }

    @Override
    public void a() {
        long totalCostMs = (System.nanoTime() - totalStartNanos) / 1_000_000;
        eventLog.append("total:").append(totalCostMs).append(",");
        // The url goes last with no trailing comma, so it always ends the report string.
        eventLog.append("url:").append(url);

        // The report goes out only while a listener is still referenced; a null reference or a
        // collected listener drops it silently.
        if (listenerRef != null) {
            TimingReportListener listener = listenerRef.get();
            if (listener != null) {
                listener.onReport(eventLog.toString());
            }
        }
    }
}
