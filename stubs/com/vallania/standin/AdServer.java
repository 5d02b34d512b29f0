package com.vallania.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the ad service: the SDK's ad server behind the encoded hosts in CommonConstants
 * (settings, ads, bidding, inline install, event batches, trackers and the creatives' CDN).
 *
 * <p>A small HTTP server on 127.0.0.1 (an ephemeral port) that answers what the SDK asks, each
 * answer built from the request in the JSON form the SDK's parsers read:
 * <ul>
 *   <li>{@code /appsetting?k=APPKEY} - AppSettingResponse.parse: event_url and sdk_server_host
 *   (in the nested "setting") point back here; an unknown app key gets 403 and an error body.</li>
 *   <li>{@code /adtypeSetting} (body ad_type) - AdSettingModel.fromJson: the section of that type.</li>
 *   <li>{@code /unitSetting} (body pid, ad_load_type) - AdUnitSetting.fromJson; the reward name and
 *   amount of a rewarded placement come from here. An unknown pid gets 404.</li>
 *   <li>{@code /ad} (body pid, adload_type) - AdResponseRequest / AdLoader.parseAdResponse:
 *   {"code":0,"state":0,"ad_responses":[...]} read by AdResponse.toAdResponse; a placement with
 *   no fill gets 204; an unknown placement gets {"msg":"placement not found or inactive"}.</li>
 *   <li>{@code /bidding} (body placement_id) - BidResponseParser: {"bid_result":{request_id,ecpm,nurl}};
 *   {@code /getBiddingResult?request_id=} answers the ad of the placement that bid.</li>
 *   <li>{@code /googleInlineUrl} (body target_package) - InlineApiRequest: {"inline_url":...}.</li>
 *   <li>{@code <event_url>/event} - the event batches: {"code":0}.</li>
 *   <li>{@code /logs/upload} - the log batches LoggingApiProvider posts (CommonConstants.getUploadUrl).</li>
 *   <li>{@code /track/...} - impression, click, load, video and other tracker URLs: 200.</li>
 *   <li>{@code /creative/...} - image.png, video.mp4, banner.html, mraid.html, endcard.html,
 *   template.zip, endcard_template.zip (see {@link Creatives}); {@code /landing} - the click-through page;
 *   {@code /redirect?to=URL} - a click link answering 302 to URL.</li>
 * </ul>
 * Every request is recorded as a {@link Hit} (method, path, query, body, answered status).
 * Placements (numeric ids, as the SDK sends pid as a number) are listed in the constructor; jobs
 * add or tune them ({@link #placement}, {@link Placement#adExtra}), refuse paths for a while
 * ({@link #refuseNext}, {@link #refuseAll}) and read bid tokens back ({@link #readToken}).
 *
 * <p>The SDK is pointed here by the System property {@link #HOST_PROPERTY} holding
 * {@link #baseUrl()}.
 */
public final class AdServer {

    /** The setting that points the SDK at this machine ("http://127.0.0.1:PORT"). */
    public static final String HOST_PROPERTY = "vallania.host";

    public static final String DEMO_APP_KEY = "vallania_demo_app_key";

    /** The bid token prefix served as the app setting's "token" (BidRequestEncoder puts it in front). */
    public static final String TOKEN_PREFIX = "standinbidding";

    /** The fields of a bid token, in BidRequestEncoder's order; the last is its signature. */
    public static final String[] TOKEN_FIELDS = {"os", "os_api", "make", "brand", "model", "orientation",
            "width", "height", "did", "gaid", "oaid", "device_level", "lmt", "app_label", "bundle",
            "appv", "appc", "sdkv", "zo", "tz", "lang", "sign"};

    /** Ad types as CommonConstants numbers them (BANNER 1 .. SPLASH 6). */
    public static final int BANNER = 1;
    public static final int INTERSTITIAL = 2;
    public static final int REWARDED = 3;
    public static final int NATIVE = 4;

    /** One request the server received, with the status it answered. */
    public static final class Hit {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final Map<String, String> params;
        public volatile int status;
        /** What the server read from the request beyond its fields (e.g. a bid token), or null. */
        public volatile String note;

        Hit(String method, String path, String query, String body, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.query = query == null ? "" : query;
            this.body = body == null ? "" : body;
            this.params = params;
        }

        /** A query parameter, else a top-level field of a JSON or form body; null when absent. */
        public String param(String name) {
            return params.get(name);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(method).append(' ').append(path);
            if (!query.isEmpty()) {
                sb.append('?').append(query);
            }
            for (String key : new String[]{"k", "ad_type", "pid", "placement_id", "ad_load_type", "adload_type", "request_id"}) {
                String v = params.get(key);
                if (v != null && !query.contains(key + "=")) {
                    sb.append(' ').append(key).append('=').append(v);
                }
            }
            if (path.endsWith("/event")) {
                sb.append(' ').append(summarizeEvents(body));
            }
            if (note != null) {
                sb.append(' ').append(note);
            }
            return sb.append(" -> ").append(status).toString();
        }
    }

    /** A placement the stand-in serves. */
    public static final class Placement {
        public final String id;
        public final int adType;
        /** The answer's adType: interstitial-video, interstitial-banner, reward, banner, banner-video, native-image, native-video. */
        public final String kind;
        public boolean mraid;
        public boolean noFill;
        public String title;
        public String body = "The stand-in ad server made this ad.";
        public String cta = "Install";
        public String rewardName = "Coins";
        public int rewardAmount = 10;
        /** Fields merged into (and overriding) each ad answer of this placement. */
        public final JSONObject adExtra = new JSONObject();
        /** A video answer's click-through URL (video_response.click_through_url); null: the landing page. */
        public String clickThrough;
        /** A video answer's companions (video_response.companions), or null. */
        public JSONArray companions;

        Placement(String id, int adType, String kind) {
            this.id = id;
            this.adType = adType;
            this.kind = kind;
            this.title = "Stand-in " + kind + " " + id;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final List<Hit> hits = new CopyOnWriteArrayList<>();
    private final Map<String, Placement> placements = new ConcurrentHashMap<>();
    private final Set<String> appKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, String> bidRequests = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> refusals = new ConcurrentHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();
    /** Fields merged into the app setting answer, and into its nested "setting". */
    public final JSONObject appSettingExtra = new JSONObject();
    public final JSONObject settingExtra = new JSONObject();
    /** When true every request is refused with 503 (a host that is down, for failover). */
    public volatile boolean refuseAll;

    private byte[] imagePng;
    private byte[] iconPng;
    private byte[] videoMp4;

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-ad-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        appKeys.add(DEMO_APP_KEY);
        placement("10001", INTERSTITIAL, "interstitial-video");
        placement("10002", INTERSTITIAL, "interstitial-video");
        placement("10003", INTERSTITIAL, "interstitial-banner").mraid = true;
        // An interstitial video whose click-through URL redirects (302) to its landing page.
        placement("10004", INTERSTITIAL, "interstitial-video").clickThrough = baseUrl + "/redirect?to=" + enc(landing("10004"));
        Placement rewarded = placement("20001", REWARDED, "reward");
        rewarded.rewardName = "Gold Coins";
        rewarded.rewardAmount = 25;
        placement("30001", BANNER, "banner");
        placement("30002", BANNER, "banner-video");
        placement("30003", BANNER, "banner").mraid = true;
        placement("40001", NATIVE, "native-image");
        placement("40002", NATIVE, "native-video");
        placement("99001", INTERSTITIAL, "interstitial-video").noFill = true;
        // Short rewarded videos whose answers name a video template and an end card:
        // 1202 with template data and end card 2601; 1205 with the image end card (2602); 1208
        // without an image, so the second end card (2603); 1299, an id the SDK does not know.
        templated("21202", 1202, "{\"endcard1_id\":2601,\"template_data\":{\"title\":\"Stand-in Sneakers\","
                + "\"image_url\":\"" + creativeUrl("image.png", "21202") + "\",\"price\":\"49.90\",\"original_price\":\"79.90\","
                + "\"currency\":\"$\",\"sold_count_display\":\"2k sold\",\"cta_text\":\"Shop now\"}}");
        templated("21205", 1205, "{}");
        templated("21208", 1208, "{\"json_body\":{\"title\":\"Stand-in reward 21208\",\"description\":\"No image: end card 2.\","
                + "\"cta_text\":\"Install\",\"icon_url\":\"" + creativeUrl("icon.png", "21208") + "\"}}");
        templated("21299", 1299, "{}");
        // A rewarded video laid out by a hybrid HTML template (its zip, over the native video).
        templated("21211", 12990001, "{\"hybrid_template\":{\"html\":\"" + creativeUrl("template.zip", "21211")
                + "\",\"def_id\":1205,\"config\":{\"enable_native_video\":1}}}");
        // Its companion 0, which the page clicks (onHybridClick type=companion): a landing page and a click tracker of its own.
        placements.get("21211").companions = new JSONArray().put(new JSONObject(Map.of("click_through_url", landing("21211") + "&c=0",
                "click_trackers", new JSONArray().put(track("companion_click", "21211", "c0")))));
        // A rewarded video whose template style (a zip holding data.json) turns on the CTA install popup.
        templated("21212", 1205, "{\"template_style_id\":\"cta_pop_style\",\"template_style_url\":\"" + creativeUrl("style.zip", "21212") + "\"}");
        // A rewarded video whose companion is a web end card (Base64 HTML): vast_companion; with a disclaimer.
        templated("21210", 1205, "{\"disclaimer\":{\"text\":\"Sponsored\",\"percent\":50,\"advertiser_info\":\"Stand-in Advertiser Ltd.\"}}");
        placements.get("21210").companions = new JSONArray().put(new JSONObject(Map.of("end_card_mraid", 0, "end_card_type", 1,
                "click_through_url", landing("21210"), "end_card_template_url", java.util.Base64.getEncoder()
                        .encodeToString(bytes(Creatives.companionHtml("21210", landing("21210"), creativeUrl("image.png", "21210")))))));
        // A rewarded video whose end card is a hybrid HTML template (ec_templates: its zip, heartbeat
        // off), with two companions: the first without a click-through URL, the second with one.
        templated("21213", 1205, "{\"endcard1_id\":26990001,\"ec_templates\":[{\"id\":26990001,\"html\":\""
                + creativeUrl("endcard_template.zip", "21213") + "\",\"config\":{\"heartbeat_interval\":0}}]}");
        placements.get("21213").companions = new JSONArray().put(new JSONObject())
                .put(new JSONObject(Map.of("click_through_url", landing("21213") + "&companion=1")));
    }

    /** Starts a server on an ephemeral port of 127.0.0.1. */
    public static AdServer start() {
        try {
            AdServer adServer = new AdServer();
            adServer.server.start();
            return adServer;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in ad server failed to start", e);
        }
    }

    /** Sets {@link #HOST_PROPERTY} to this server's base URL. */
    public AdServer pointSdkHere() {
        System.setProperty(HOST_PROPERTY, baseUrl);
        return this;
    }

    public void stop() {
        if (baseUrl.equals(System.getProperty(HOST_PROPERTY))) {
            System.clearProperty(HOST_PROPERTY);
        }
        server.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** Adds (or replaces) a placement. */
    public Placement placement(String id, int adType, String kind) {
        Placement p = new Placement(id, adType, kind);
        placements.put(id, p);
        return p;
    }

    public Placement placement(String id) {
        return placements.get(id);
    }

    /** The next {@code times} requests whose path starts with {@code pathPrefix} get 503. */
    public void refuseNext(String pathPrefix, int times) {
        refusals.put(pathPrefix, new AtomicInteger(times));
    }

    // ---------------------------------------------------------------- record

    public List<Hit> hits() {
        return Collections.unmodifiableList(new ArrayList<>(hits));
    }

    /** Hits whose path equals {@code path} or ends with it (so "/event" finds "<event_url>/event"). */
    public List<Hit> hits(String path) {
        List<Hit> out = new ArrayList<>();
        for (Hit h : hits) {
            if (h.path.equals(path) || h.path.endsWith(path)) {
                out.add(h);
            }
        }
        return out;
    }

    public int count(String path) {
        return hits(path).size();
    }

    /** Waits up to timeoutMs until at least one hit matches path; returns whether one did. */
    public boolean awaitHit(String path, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (count(path) > 0) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return count(path) > 0;
    }

    public void clearHits() {
        hits.clear();
    }

    /** One line per hit, in order. */
    public String report() {
        StringBuilder sb = new StringBuilder();
        for (Hit h : hits) {
            sb.append("  [server] ").append(h).append('\n');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- serve

    private void handle(HttpExchange ex) throws IOException {
        Hit hit = null;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(query, params);
            parseBody(body, params);
            hit = new Hit(method, path, query, body, params);
            hits.add(hit);
            if (refuseAll || refused(path)) {
                send(ex, hit, 503, "application/json", bytes("{\"code\":503,\"msg\":\"stand-in refused\"}"));
                return;
            }
            route(ex, hit);
        } catch (Throwable t) {
            byte[] msg = bytes("{\"code\":500,\"msg\":" + JSONObject.quote(String.valueOf(t)) + "}");
            send(ex, hit, 500, "application/json", msg);
        }
    }

    private boolean refused(String path) {
        for (Map.Entry<String, AtomicInteger> e : refusals.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getValue().getAndDecrement() > 0) {
                return true;
            }
        }
        return false;
    }

    private void route(HttpExchange ex, Hit hit) throws Exception {
        String path = hit.path;
        if (path.equals("/appsetting")) {
            String appKey = hit.param("k");
            if (appKey == null || !appKeys.contains(appKey)) {
                json(ex, hit, 403, new JSONObject().put("code", 403).put("msg", "app key not found or inactive"));
                return;
            }
            json(ex, hit, 200, appSetting(appKey));
        } else if (path.equals("/adtypeSetting")) {
            json(ex, hit, 200, adTypeSetting(toInt(hit.param("ad_type"), 0)));
        } else if (path.equals("/unitSetting")) {
            Placement p = placements.get(String.valueOf(hit.param("pid")));
            if (p == null) {
                json(ex, hit, 404, new JSONObject().put("code", 404).put("msg", "placement not found or inactive"));
                return;
            }
            json(ex, hit, 200, unitSetting(p));
        } else if (path.equals("/ad")) {
            answerAd(ex, hit, hit.param("pid"), false);
        } else if (path.equals("/getBiddingResult")) {
            String requestId = hit.param("request_id");
            String pid = requestId == null ? null : bidRequests.get(requestId);
            answerAd(ex, hit, pid != null ? pid : hit.param("pid"), true);
        } else if (path.equals("/bidding")) {
            Map<String, String> token = readToken(hit.param("sdk_token"));
            hit.note = token == null ? "sdk_token unreadable" : "sdk_token bundle=" + token.get("bundle") + " sdkv=" + token.get("sdkv");
            Placement p = placements.get(String.valueOf(hit.param("placement_id")));
            if (p == null || p.noFill) {
                json(ex, hit, 200, new JSONObject().put("code", 0).put("msg", p == null ? "placement not found or inactive" : "no bid"));
                return;
            }
            String requestId = "bid-" + p.id + "-" + sequence.incrementAndGet();
            bidRequests.put(requestId, p.id);
            json(ex, hit, 200, new JSONObject().put("code", 0).put("bid_result", new JSONObject()
                    .put("request_id", requestId)
                    .put("ecpm", 2.5)
                    .put("nurl", track("win", p.id, requestId))));
        } else if (path.equals("/googleInlineUrl")) {
            String pkg = hit.param("target_package");
            json(ex, hit, 200, new JSONObject().put("code", 0)
                    .put("inline_url", "market://details?id=" + (pkg == null ? "com.vallania.advertiser" : pkg)));
        } else if (path.endsWith("/event")) {
            json(ex, hit, 200, new JSONObject().put("code", 0).put("msg", "ok"));
        } else if (path.equals("/logs/upload")) { // LoggingApiProvider's log batches (a JSON array)
            json(ex, hit, 200, new JSONObject().put("code", 0).put("received", new JSONArray(hit.body).length()));
        } else if (path.startsWith("/track/")) {
            send(ex, hit, 200, "text/plain", new byte[0]);
        } else if (path.equals("/redirect")) {
            // a click URL that redirects (302) to its "to" parameter, as an ad's tracking link does
            ex.getResponseHeaders().set("Location", String.valueOf(hit.param("to")));
            send(ex, hit, 302, "text/plain", new byte[0]);
        } else if (path.startsWith("/landing")) {
            send(ex, hit, 200, "text/html; charset=utf-8", bytes(Creatives.landingHtml(pidOf(hit))));
        } else if (path.startsWith("/creative/")) {
            creative(ex, hit, path.substring("/creative/".length()));
        } else {
            json(ex, hit, 404, new JSONObject().put("code", 404).put("msg", "unknown path " + path));
        }
    }

    /** What an app setting's ad_flow_json names: a zip holding ad_flow_config.json (the bundled one). */
    static byte[] adFlowZip() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("ad_flow_config.json"));
            zip.write(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/vallania/ad_flow_config.json")));
        }
        return out.toByteArray();
    }

    private void creative(HttpExchange ex, Hit hit, String name) throws IOException {
        String pid = pidOf(hit);
        switch (name) {
            case "image.png":
                synchronized (this) {
                    if (imagePng == null) imagePng = Creatives.png(320, 180, 0x3a7bd5);
                }
                sendRanged(ex, hit, "image/png", imagePng);
                break;
            case "icon.png":
                synchronized (this) {
                    if (iconPng == null) iconPng = Creatives.png(64, 64, 0xe67e22);
                }
                sendRanged(ex, hit, "image/png", iconPng);
                break;
            case "video.mp4":
                synchronized (this) {
                    if (videoMp4 == null) videoMp4 = Creatives.mp4(64 * 1024);
                }
                sendRanged(ex, hit, "video/mp4", videoMp4);
                break;
            case "banner.html":
                send(ex, hit, 200, "text/html; charset=utf-8", bytes(Creatives.bannerHtml(pid, landing(pid), creativeUrl("image.png", pid))));
                break;
            case "mraid.html":
                send(ex, hit, 200, "text/html; charset=utf-8", bytes(Creatives.mraidHtml(pid, landing(pid), creativeUrl("image.png", pid))));
                break;
            case "endcard.html":
                send(ex, hit, 200, "text/html; charset=utf-8", bytes(Creatives.endCardHtml(pid, landing(pid), creativeUrl("image.png", pid))));
                break;
            case "adflow.zip":
                sendRanged(ex, hit, "application/zip", adFlowZip());
                break;
            case "template.zip":
                sendRanged(ex, hit, "application/zip", Creatives.templateZip(pid));
                break;
            case "endcard_template.zip":
                sendRanged(ex, hit, "application/zip", Creatives.endCardTemplateZip(pid));
                break;
            case "style.zip":
                sendRanged(ex, hit, "application/zip", Creatives.styleZip());
                break;
            default:
                send(ex, hit, 404, "text/plain", bytes("no creative " + name));
        }
    }

    // ---------------------------------------------------------------- answers

    /** The app setting for a known app key: event_url and sdk_server_host point back here. */
    public JSONObject appSetting(String appKey) throws JSONException {
        JSONObject setting = new JSONObject()
                .put("sdk_server_host", baseUrl)
                .put("open_domain_switch", true)
                .put("enable_backup_host", false)
                .put("webview_base_url", baseUrl + "/")
                .put("reward_received_text", "Reward Received")
                .put("reward_countdown_text", "Rewards After %ds")
                // click redirects are followed over HTTP: no page script runs in a stand-in WebView
                .put("enable_click_webview_redirect", 0);
        merge(setting, settingExtra);
        JSONObject json = new JSONObject()
                .put("is_server_result", true)
                .put("state", 0)
                .put("conf_interval", 3)
                .put("event_url", baseUrl)
                .put("event_ratio", 1.0)
                .put("exception_event", 1)
                .put("server_ts", System.currentTimeMillis())
                .put("ad_flow_version", "1.0")
                .put("token", TOKEN_PREFIX)
                .put("visible_rate", 0.5)
                .put("no_fill_count", 3000)
                .put("black_device_duration", 24)
                .put("webview_hosts", new JSONArray().put("127.0.0.1"))
                .put("appsetting_test_ids", appKey)
                .put("setting", setting.toString());
        merge(json, appSettingExtra);
        return json;
    }

    /** The ad type setting: the section of the asked type (1 banner, 2 interstitial, 3 reward, 4 native). */
    public JSONObject adTypeSetting(int adType) throws JSONException {
        JSONObject json = new JSONObject().put("adtypesetting_test_ids", "type" + adType);
        switch (adType) {
            case BANNER:
                json.put("banner_setting", new JSONObject().put("banner_set_time", 7200).put("unit_set_time", 3600)
                        .put("close_button_delay", 0).put("visibility_threshold", 0.5).put("visibility_duration", 1000));
                break;
            case INTERSTITIAL:
                json.put("interstitial_setting", new JSONObject().put("interstitial_set_time", 7200).put("unit_set_time", 3600)
                        .put("watching_ad_text", "People Are Viewing This Right Now"));
                break;
            case REWARDED:
                json.put("reward_setting", new JSONObject().put("reward_set_time", 7200).put("unit_set_time", 3600)
                        .put("confirm_title", "Exit before reward?")
                        .put("confirm_description", "Watch & to earn your reward!")
                        .put("confirm_rv", "Keep Watching").put("countdown_text", "Skip in").put("exit_confirm", 1));
                break;
            case NATIVE:
                json.put("native_setting", new JSONObject().put("native_set_time", 7200).put("unit_set_time", 3600)
                        .put("visibility_threshold", 0.2));
                break;
            default:
                break;
        }
        return json;
    }

    public JSONObject unitSetting(Placement p) throws JSONException {
        JSONObject json = new JSONObject()
                .put("unit_id", p.id)
                .put("load_timeout", p.adType == BANNER ? 9 : 29)
                .put("close_confirm", 1)
                .put("video_skip_result", 1)
                .put("nav_button_enable", 1)
                .put("nav_button_delay", 3)
                .put("last_close_delay", 5)
                .put("reward_id", "reward-" + p.id)
                .put("reward_name", p.rewardName)
                .put("reward_amount", p.rewardAmount)
                .put("auto_refresh", false)
                .put("refresh_interval", 30000)
                .put("video_loop", p.adType == NATIVE)
                .put("track_retry_max_count", 3)
                .put("unitsetting_test_ids", p.id);
        return json;
    }

    private void answerAd(HttpExchange ex, Hit hit, String pid, boolean bid) throws Exception {
        Placement p = pid == null ? null : placements.get(pid);
        if (p == null) {
            json(ex, hit, 200, new JSONObject().put("code", 0).put("state", 0).put("msg", "placement not found or inactive"));
            return;
        }
        if (p.noFill) {
            send(ex, hit, 204, "application/json", new byte[0]);
            return;
        }
        JSONObject ad = ad(p, bid);
        json(ex, hit, 200, new JSONObject().put("code", 0).put("state", 0).put("ort", 0)
                .put("ad_responses", new JSONArray().put(ad)));
    }

    /** One ad answer of a placement, read by AdResponse.toAdResponse. */
    public JSONObject ad(Placement p, boolean bid) throws JSONException {
        String requestId = "req-" + p.id + "-" + sequence.incrementAndGet();
        String landing = landing(p.id);
        String image = creativeUrl("image.png", p.id);
        String icon = creativeUrl("icon.png", p.id);
        boolean video = p.kind.endsWith("video") || p.kind.equals("reward");
        JSONObject ad = new JSONObject()
                .put("adRequestId", requestId)
                .put("pid", p.id)
                .put("ad_unit_id", p.id)
                .put("adType", p.kind)
                .put("dsp", "standin")
                .put("ad_group_id", "grp-" + p.id)
                .put("crid", "cr-" + p.id)
                .put("adomain", "advertiser.example")
                .put("bundle", "com.vallania.advertiser")
                .put("campaign_type", 1)
                .put("expire", 3600)
                .put("status", 1) // a valid campaign: the SDK keeps it as campaign_status, which recovery asks for
                .put("price", bid ? 2.5 : 1.25)
                .put("is_hb", bid ? 1 : 0)
                .put("loadurl", track("load", p.id, requestId))
                .put("impurls", new JSONArray().put(track("imp", p.id, requestId)))
                .put("clkurls", new JSONArray().put(track("click", p.id, requestId)))
                .put("landing_page_url", landing)
                .put("final_url", landing)
                .put("default_url", landing)
                .put("resources", new JSONArray().put(image))
                .put("mraid", p.mraid ? 1 : 0)
                .put("json_body", new JSONObject()
                        .put("title", p.title)
                        .put("description", p.body)
                        .put("cta_text", p.cta)
                        .put("icon_url", icon)
                        .put("image_url", image)
                        .put("app_rating", 4.5)
                        .put("download_count", "1M+")
                        .put("user_reviews", 1200));
        if (video) {
            ad.put("video_url", creativeUrl("video.mp4", p.id))
                    .put("video_duration", 5)
                    .put("countdown", 5)
                    .put("imp_standard", 1)
                    .put("video_response", new JSONObject().put("click_through_url", p.clickThrough != null ? p.clickThrough : landing)
                            .put("width", 720).put("height", 1280)
                            .put("error", new JSONArray().put(track("video_error", p.id, requestId)))
                            .put("track_event", videoTrackers(p.id, requestId))
                            .put("companions", p.companions))
                    .put("template_url", creativeUrl("endcard.html", p.id));
        } else if (p.adType == BANNER || p.adType == INTERSTITIAL) {
            // the markup itself, Base64 (SdkUtil.loadWebView / MraidWebViewManager decode it)
            String page = p.mraid ? Creatives.mraidHtml(p.id, landing, image) : Creatives.bannerHtml(p.id, landing, image);
            ad.put("template_url", java.util.Base64.getEncoder().encodeToString(bytes(page)))
                    .put("enable_mraid_refactor", p.mraid ? 1 : 0)
                    .put("render_width", p.adType == BANNER ? 320 : 0)
                    .put("render_height", p.adType == BANNER ? 50 : 0);
        }
        if (p.adType == REWARDED) {
            ad.put("rewarded_duration", 5).put("reward_time", 5)
                    .put("reward_callback_tracking", track("reward", p.id, requestId));
        }
        if (p.adType == NATIVE) {
            ad.put("nativeResponse", new JSONObject()
                    .put("title", p.title)
                    .put("describe_data", p.body)
                    .put("sponsored_data", "Stand-in Advertiser")
                    .put("cta_text", p.cta)
                    .put("icon_url", icon)
                    .put("image_urls", new JSONArray().put(image))
                    .put("click_through_url", landing)
                    .put("imp_trackers", new JSONArray().put(track("native_imp", p.id, requestId)))
                    .put("click_trackers", new JSONArray().put(track("native_click", p.id, requestId))));
        }
        merge(ad, p.adExtra);
        return ad;
    }

    /** VAST-like video trackers by VideoEventType name, each a /track/NAME url. */
    private JSONObject videoTrackers(String pid, String requestId) throws JSONException {
        JSONObject events = new JSONObject();
        for (String name : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "mute", "unmute", "close"}) {
            events.put(name, new JSONArray().put(track(name, pid, requestId)));
        }
        return events;
    }

    public String creativeUrl(String name, String pid) {
        return baseUrl + "/creative/" + name + "?pid=" + pid;
    }

    public String landing(String pid) {
        return baseUrl + "/landing?pid=" + pid;
    }

    public String track(String what, String pid, String requestId) {
        return baseUrl + "/track/" + what + "?pid=" + pid + "&req=" + requestId;
    }

    // ---------------------------------------------------------------- plumbing

    private static String pidOf(Hit hit) {
        String pid = hit.param("pid");
        return pid == null ? "" : pid;
    }

    /** A rewarded placement with a 1 s video whose answer names ad_template_id, plus the given answer fields. */
    private void templated(String id, int templateId, String answerFields) {
        try {
            JSONObject extra = placement(id, REWARDED, "reward").adExtra;
            extra.put("ad_template_id", templateId).put("video_duration", 1).put("countdown", 1).put("reward_time", 1);
            merge(extra, new JSONObject(answerFields));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }

    private static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static void parseForm(String s, Map<String, String> out) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.putIfAbsent(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                out.putIfAbsent(k, v);
            }
        }
    }

    private static void parseBody(String body, Map<String, String> out) {
        String b = body.trim();
        if (b.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(b);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    out.putIfAbsent(key, String.valueOf(json.opt(key)));
                }
            } catch (JSONException ignored) {
            }
        } else if (b.contains("=")) {
            parseForm(b, out);
        }
    }

    /** "events=[name pid, ...]" of an event batch body {"data":[{event_name,...}]}. */
    static String summarizeEvents(String body) {
        try {
            JSONObject json = new JSONObject(body);
            Object data = json.opt("data");
            JSONArray arr = data instanceof JSONArray ? (JSONArray) data : new JSONArray(String.valueOf(data));
            StringBuilder sb = new StringBuilder("events=[");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.optJSONObject(i);
                if (e == null) continue;
                if (i > 0) sb.append(", ");
                sb.append(e.optString("event_name"));
                for (String key : new String[]{"pid", "placement_id", "ad_unit_id", "adUnitId", "unit_id"}) {
                    String pid = e.optString(key, "");
                    if (!pid.isEmpty()) {
                        sb.append(' ').append(pid);
                        break;
                    }
                }
            }
            return sb.append(']').toString();
        } catch (Exception e) {
            return "events=?";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, Hit hit, int status, JSONObject json) throws IOException {
        send(ex, hit, status, "application/json; charset=utf-8", bytes(json.toString()));
    }

    /** Serves a file, honouring a "Range: bytes=start-[end]" header with 206. */
    private static void sendRanged(HttpExchange ex, Hit hit, String type, byte[] data) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", 2);
            int start = toInt(se[0], 0);
            int end = se.length > 1 && !se[1].trim().isEmpty() ? toInt(se[1], data.length - 1) : data.length - 1;
            end = Math.min(end, data.length - 1);
            if (start <= end) {
                byte[] part = new byte[end - start + 1];
                System.arraycopy(data, start, part, 0, part.length);
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
                send(ex, hit, 206, type, part);
                return;
            }
        }
        send(ex, hit, 200, type, data);
    }

    private static void send(HttpExchange ex, Hit hit, int status, String type, byte[] data) throws IOException {
        if (hit != null) {
            hit.status = status;
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            if (head) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            }
            boolean noBody = status == 204 || status == 304 || head;
            noBody = noBody || data.length == 0;
            ex.sendResponseHeaders(status, noBody ? -1 : data.length);
            if (!noBody) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(data);
                }
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Reads back a bid token made by BidRequestEncoder: the prefix, then Base64 of pipe-separated
     * fields (named by {@link #TOKEN_FIELDS}). Returns null when it is not such a token.
     */
    public static Map<String, String> readToken(String token) {
        if (token == null || !token.startsWith(TOKEN_PREFIX)) {
            return null;
        }
        try {
            String plain = new String(java.util.Base64.getDecoder().decode(token.substring(TOKEN_PREFIX.length())),
                    StandardCharsets.UTF_8);
            String[] parts = plain.split("\\|", -1);
            Map<String, String> out = new LinkedHashMap<>();
            for (int i = 0; i < parts.length; i++) {
                out.put(i < TOKEN_FIELDS.length ? TOKEN_FIELDS[i] : "field" + i, parts[i]);
            }
            return out;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** URL-encodes a value for a query string. */
    public static String enc(String v) {
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (Exception e) {
            return v;
        }
    }
}
