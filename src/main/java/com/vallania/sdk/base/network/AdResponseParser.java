/*
 * Turns an ad server's JSON reply, read token by token from one shared android.util.JsonReader,
 * into an AdResponseEnvelope that holds a list of AdResponse objects. parseEnvelope walks the
 * top-level object and hands each ad_responses element to parseAdResponse. parseAdResponse first
 * seeds every field with a default, then sends each key to a reader helper that turns nulls and
 * values of the wrong type into fallbacks instead of failing. Every helper must consume exactly
 * one JSON value, so that the caller's next nextName or hasNext lines up. After a failure partway
 * through an object, skipRemainingAdResponse drains tokens up to the matching close bracket so the
 * enclosing loop can go on. Once the array is read, parseEnvelope stamps each item with an id, a
 * time, the envelope's ort, the caller's format and, if given, a session ID.
 */
package com.vallania.sdk.base.network;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.vallania.sdk.base.network.bean.AdDisclosure;
import com.vallania.sdk.base.network.bean.EndCardItem;
import com.vallania.sdk.base.network.bean.HtmlTemplate;
import com.vallania.sdk.base.network.bean.HybridTemplate;
import com.vallania.sdk.base.network.bean.NativeResponse;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.base.network.bean.TrackingEntry;
import com.vallania.sdk.base.network.bean.VideoResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Streaming JSON parser for the ad result format.
 *
 * <p>The parser operates at two levels:
 *
 * <ol>
 *   <li><b>Envelope level</b> ({@link #parseEnvelope}) — parses the
 *       top-level fields (code, msg, ort, etc.), then iterates the
 *       ad_responses array and delegates to {@link #parseAdResponse}.</li>
 *   <li><b>Item level</b> ({@link #parseAdResponse}) — reads a single ad
 *       response directly from a shared-stream {@link JsonReader}.</li>
 * </ol>
 *
 * <p>After the ad response list is parsed, every response gets an id, a
 * creation time, the envelope's ort, the ad format and, when given, the
 * caller-provided load session ID.</p>
 */
public abstract class AdResponseParser {

    // ================================================================== //
    //  Envelope-level parsing (reads ad result JSON → AdResponseEnvelope)
    // ================================================================== //

    /**
     * Parse a complete ad result JSON stream into an {@link AdResponseEnvelope}.
     *
     * <p>Top-level structure example:</p>
     * <pre>
     * {
     *   "code": 0,
     *   "msg": "",
     *   "ort": 1,
     *   "x-next-url": "...",
     *   "state": 0,
     *   "ad_responses": [ { ... }, ... ]
     * }
     * </pre>
     *
     * <p>This method iterates all top-level fields.  Non-ad_responses fields
     * set the corresponding envelope fields.  When {@code ad_responses} is
     * encountered it iterates the array and delegates each element to
     * {@link #parseAdResponse}.</p>
     *
     * <p>Items that fail to parse are skipped.</p>
     *
     * @param reader         A JsonReader positioned at the start of the ad
     *                       result object.
     * @param adFormat       The ad format to set on each parsed response.
     * @param loadSessionId  The load session ID to set on each parsed
     *                       response, or null to leave it unchanged.
     * @return An envelope populated with parsed ad responses.
     *         Never null.
     */
    @SneakyThrows
    public static AdResponseEnvelope parseEnvelope(
            final JsonReader reader,
            final int adFormat,
            final String loadSessionId) {

        // Fields are filled as their keys arrive, so the order of top-level keys does not matter.
        // A repeated scalar key overwrites the earlier value, while a repeated ad_responses key
        // appends its items to the same list.
        final AdResponseEnvelope envelope = new AdResponseEnvelope();

        // beginObject needs the reader to be at the opening brace, and nothing here catches its
        // failure. @SneakyThrows lets a checked IOException leave this method without a throws
        // clause, so callers may see one even though none is declared.
        reader.beginObject();
        while (reader.hasNext()) {
            final String field = reader.nextName();

            switch (field) {
                case "code":
                    // readInt falls back to 0 for null, non-numeric strings and non-scalar values:
                    // "code":"7" gives 7 and "code":"x" gives 0. A number such as 1.5 still makes
                    // nextInt throw, and that exception ends the whole envelope parse.
                    envelope.code = readInt(reader, 0);
                    break;
                case "msg":
                    envelope.message = readString(reader);
                    break;
                case "ort":
                    // The envelope-level ort is applied to every parsed item in the stamping loop
                    // below. It replaces whatever ort each item carried itself.
                    envelope.ort = readInt(reader, 0);
                    break;
                case "x-next-url":
                    envelope.nextUrl = readString(reader);
                    break;
                case "state":
                    envelope.state = readInt(reader, 0);
                    break;
                case "ad_responses":
                    // This flag is set before the array is read. It stays true when the array is
                    // empty or every element is dropped, so it records that the key was present,
                    // not that usable ads exist.
                    envelope.hasAdResponses = true;
                    // beginArray needs a real JSON array. A null, a string or an object under
                    // ad_responses throws out of parseEnvelope rather than being skipped the way
                    // unknown keys are.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        try {
                            // Each loop turn must consume exactly one element, whether it succeeds
                            // or fails. parseAdResponse drains and returns null when it fails
                            // partway through. Its beginObject runs before its own try block, so
                            // an element that is not an object, such as a bare number or null,
                            // throws straight into the catch below.
                            AdResponse adResponse = parseAdResponse(reader);
                            if (adResponse != null) {
                                envelope.adResponses.add(adResponse);
                            }
                        } catch (Exception e) {
                            // Skip this ad_response entry.  If skipping fails
                            // as well, the reader is stuck and the whole
                            // envelope is abandoned.
                            try {
                                // In the non-object case nothing of the element has been consumed
                                // yet, so skipValue discards the whole value and the loop moves on
                                // to the next element.
                                reader.skipValue();
                            } catch (IOException skipEx) {
                                // The original parse exception is kept as the cause. This
                                // IOException leaves parseEnvelope through @SneakyThrows, and no
                                // envelope is returned.
                                throw new IOException(
                                    "JsonReader state unrecoverable after parse failure", e);
                            }
                        }
                    }
                    reader.endArray();
                    break;
                default:
                    // Unknown top-level keys are discarded whole by skipValue, including keys
                    // whose values are nested objects or arrays.
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // Assign ids, timestamps and session ids to the parsed responses
        for (AdResponse ad : envelope.adResponses) {
            // This value is the same on every turn. It is either whatever AdResponseEnvelope
            // starts with, or the top-level "ort" read above, with 0 when that value was null or
            // malformed.
            int ort = envelope.ort;
            String requestId = ad.getRequestId();
            // A non-empty adRequestId becomes the id, so "adRequestId":"r-9" gives id "r-9". An
            // absent or empty one gives a fresh random UUID. In both cases any "id" key that
            // parseAdResponse read is replaced.
            if (TextUtils.isEmpty(requestId)) {
                ad.setId(UUID.randomUUID().toString());
            } else {
                ad.setId(requestId);
            }
            // The clock is read separately for each item, so items from one envelope can differ by
            // a millisecond or more. This replaces any create_time value read from the item.
            ad.setCreateTime(System.currentTimeMillis());
            ad.setOrt(ort);
            // The caller's adFormat always wins over an ad_format key inside the item.
            ad.setAdFormat(adFormat);

            // When loadSessionId is null this setter is skipped. The item's own load_session_id
            // key was stored earlier through setLoadSessionIdInternal, and that call is not
            // touched here.
            if (loadSessionId != null) {
                ad.setLoadSessionId(loadSessionId);
            }
        }

        return envelope;
    }

    // ================================================================== //
    //  Item-level parsing
    // ================================================================== //

    /**
     * Parse a single ad response object from the JsonReader's current stream
     * position.
     *
     * <p>The reader must be positioned at the start of a ad response JSON
     * object (i.e. beginObject() has NOT yet been called).</p>
     *
     * <p>Unknown fields are skipped by the
     * {@code default: reader.skipValue()} fallback.</p>
     *
     * @param reader A JsonReader positioned at the start of an ad response
     *               object.
     * @return The parsed AdResponse, or null on catastrophic failure.
     */
    public static AdResponse parseAdResponse(final JsonReader reader) throws IOException {
        // Every field gets a starting value before any key is read, so a payload that leaves a key
        // out still yields a filled-in response. An absent key keeps these starting values, while
        // a null or malformed value gets the fallback passed to the reader in the switch below.
        // Keep the two in step when changing a default.
        AdResponse adUnit = new AdResponse();
        adUnit.setOrt(AdResponse.DEFAULT_ORT);
        adUnit.setExpire(AdResponse.DEFAULT_EXPIRE);
        adUnit.setCat(AdResponse.DEFAULT_CAT);
        adUnit.setClickModel(AdResponse.DEFAULT_CLICK_MODEL);
        // The three click sequence strings here and "imp_only" below are repeated as fallbacks in
        // the matching readStringOrDefault calls. Change both places together, or an absent key
        // and a null key will give different values.
        adUnit.setClickSpecialSequence("7,6,3");
        adUnit.setClickNativeSequence("6,0,1,2,4,5");
        adUnit.setClickWebViewSequence("0,1,2,4");
        adUnit.setMraidInternal(0);
        adUnit.setRewardTime(0);
        adUnit.setImpConditionTypeInternal("imp_only");
        adUnit.setEnabledMraidRefactor(AdResponse.DEFAULT_ENABLED_MRAID_REFACTOR);
        adUnit.setRenderWidth(AdResponse.DEFAULT_RENDER_WIDTH);
        adUnit.setRenderHeight(AdResponse.DEFAULT_RENDER_HEIGHT);
        adUnit.setRewardCallbackTracking("");

        // String fields initialization
        adUnit.setDsp("");
        // Empty strings match what readString returns for null and non-scalar values. For these
        // fields, an absent key and "key":null therefore end up the same.
        adUnit.setFullAdType("");
        adUnit.setMediaFile("");
        adUnit.setBundle("");
        adUnit.setLandingPageUrl("");
        adUnit.setDefaultUrl("");
        adUnit.setDeeplink("");
        adUnit.setFallbackUrl("");
        adUnit.setFinalUrl("");
        adUnit.setPlayTemplateId("");
        adUnit.setEndCardTemplateId("");
        adUnit.setEndcard1("");
        adUnit.setEndcard2("");
        adUnit.setTemplateUrl("");
        adUnit.setLoadUrl("");
        adUnit.setCrid("");
        adUnit.setAdType("");
        adUnit.setPlacementId("");
        adUnit.setAdUnitId("");
        adUnit.setAdGroupId("");
        adUnit.setRequestId("");
        adUnit.setId("");

        // Array and complex field initialization
        adUnit.setImpurls(new String[0]);
        // Empty arrays and an empty map match what readStringArray and readStringMap return for
        // null or malformed input, so absence and bad data look alike.
        adUnit.setClickUrls(new String[0]);
        adUnit.setResource(new String[0]);
        adUnit.setServerExtras(new HashMap<>());
        // NaN marks a missing price. readDouble also falls back to NaN, so an absent key,
        // "price":null and "price":"n/a" all leave NaN, while "price":"0.85" gives 0.85. Test with
        // Double.isNaN, because NaN never equals itself.
        adUnit.setPrice(Double.NaN);

        // This beginObject sits outside the try. If the element is not an object, nothing has been
        // consumed and the caller can skip the value. Once inside the try, the reader is exactly
        // one level deep, which is the position skipRemainingAdResponse assumes.
        reader.beginObject();
        try {
        // Each case below must read exactly one value for its key, because the loop relies on that
        // to find the next name. A duplicate key overwrites the value set by its earlier
        // occurrence.
        while (reader.hasNext()) {
                String field = reader.nextName();

                switch (field) {
                    // === Basic identification fields ===
                    case "adRequestId":
                        // When this is non-empty, parseEnvelope copies it into the id, replacing
                        // the value of the "id" key.
                        adUnit.setRequestId(readString(reader));
                        break;
                    case "id":
                        // This id survives only when parseAdResponse is called directly.
                        // parseEnvelope always overwrites it with adRequestId or a UUID.
                        adUnit.setId(readString(reader));
                        break;
                    case "load_session_id":
                        adUnit.setLoadSessionIdInternal(readString(reader));
                        break;

                    // === Price and incentive ===
                    case "price":
                        adUnit.setPrice(readDouble(reader, Double.NaN));
                        break;
                    case "auto_open_inline_install":
                        adUnit.setAutoOpenInlineInstall(readInt(reader, 0));
                        break;

                    // === Ad type fields ===
                    case "ort":
                        // This per-item ort is kept only outside parseEnvelope, which replaces it
                        // with the envelope's ort.
                        adUnit.setOrt(readInt(reader, AdResponse.DEFAULT_ORT));
                        break;
                    case "adType":
                        adUnit.setAdType(readString(reader));
                        break;
                    case "full_ad_type":
                        adUnit.setFullAdType(readString(reader));
                        break;

                    // === Creative fields ===
                    case "template_url":
                        adUnit.setTemplateUrl(readString(reader));
                        break;
                    case "loadurl":
                        adUnit.setLoadUrl(readString(reader));
                        break;
                    case "video_url":
                        adUnit.setMediaFile(readString(reader));
                        break;
                    case "pid":
                        adUnit.setPlacementId(readString(reader));
                        break;
                    case "bundle":
                        adUnit.setBundle(readString(reader));
                        break;
                    case "landing_page_url":
                        adUnit.setLandingPageUrl(readString(reader));
                        break;
                    case "default_url":
                        adUnit.setDefaultUrl(readString(reader));
                        break;
                    case "deeplink_url":
                        adUnit.setDeeplink(readString(reader));
                        break;
                    case "fallback_url":
                        adUnit.setFallbackUrl(readString(reader));
                        break;
                    case "final_url":
                        adUnit.setFinalUrl(readString(reader));
                        break;
                    case "mraid":
                        adUnit.setMraidInternal(readInt(reader, 0));
                        break;
                    case "reward_time":
                        adUnit.setRewardTime(readInt(reader, 0));
                        break;
                    case "imp_condition_type":
                        // Only null or a non-scalar value falls back to "imp_only". An empty
                        // string is kept as an empty string.
                        adUnit.setImpConditionTypeInternal(readStringOrDefault(reader, "imp_only"));
                        break;

                    case "ad_format":
                        // A value read here is replaced by parseEnvelope's adFormat argument when
                        // parsing goes through the envelope.
                        adUnit.setAdFormat(readInt(reader, 0));
                        break;
                    case "ad_template_id":
                        adUnit.setAdTemplateId(readInt(reader, 0));
                        break;

                    // === Template renderer fields ===
                    case "ad_unit_id":
                        adUnit.setAdUnitId(readString(reader));
                        break;
                    case "ad_group_id":
                        adUnit.setAdGroupId(readString(reader));
                        break;

                    // === Endcard/interaction control fields ===
                    case "should_reward_on_click":
                        adUnit.setShouldRewardOnClick(readInt(reader, 0));
                        break;
                    case "bottom_view":
                        adUnit.setBottomView(readInt(reader, 0));
                        break;
                    case "polling":
                        adUnit.setPollingInternal(readInt(reader, 0));
                        break;
                    case "v_aclose":
                        // No starting value is set above for v_aclose. An absent key keeps
                        // whatever AdResponse starts with, while null or an unparsable value gives
                        // 1.
                        adUnit.setVAclose(readInt(reader, 1));
                        break;
                    case "close_bt_hotspot":
                        // The close-button fields are not seeded above either.
                        // DEFAULT_CLOSE_BT_FIELD applies only when the key is present with a null
                        // or malformed value.
                        adUnit.setCloseBtHotspot(readInt(reader, AdResponse.DEFAULT_CLOSE_BT_FIELD));
                        break;
                    case "close_bt_click_count":
                        adUnit.setCloseBtClickCount(readInt(reader, AdResponse.DEFAULT_CLOSE_BT_FIELD));
                        break;

                    // === ec_list: endcard list object ===
                    case "ec_list":
                        // readEndCardList returns null both for a missing or invalid value and for
                        // an array in which no item has a scene.
                        adUnit.setEcList(readEndCardList(reader));
                        break;

                    // === ec_templates: HTML endcard template list ===
                    case "ec_templates":
                        // readJsonArray never returns null. A value that is not an array becomes
                        // an empty JSONArray before it reaches HtmlTemplate.parseList.
                        adUnit.setEcTemplates(HtmlTemplate.parseList(readJsonArray(reader)));
                        break;

                    case "video_response":
                        adUnit.setVideoResponse(readVideoResponse(reader));
                        break;

                    // === Embedded responses: given either as a JSON string
                    //     or as an inline object read from the same stream. ===
                    case "nativeResponse": {
                        // The same handling applies to hybrid_template and template_data. Null
                        // leaves the field null, a non-empty string is parsed as JSON text, an
                        // inline object is read from this same stream, and numbers, booleans or
                        // arrays are skipped.
                        NativeResponse nativeResponse = null;
                        JsonToken nativeToken = reader.peek();
                        if (nativeToken == JsonToken.NULL) {
                            reader.nextNull();
                        } else if (nativeToken == JsonToken.STRING) {
                            String nativeJsonString = reader.nextString();
                            if (!TextUtils.isEmpty(nativeJsonString)) {
                                // An empty string is not parsed, so "nativeResponse":"" leaves the
                                // field null.
                                nativeResponse = NativeResponse.toNativeResponse(nativeJsonString);
                            }
                        } else if (nativeToken == JsonToken.BEGIN_OBJECT) {
                            try {
                                // fromReader reads the nested object from the shared reader.
                                // skipRemainingAdResponse counts depth from wherever the reader
                                // stood at the failure, so how much it drains depends on how far
                                // fromReader had got. Afterwards the loop goes on with the next
                                // key.
                                nativeResponse = NativeResponse.fromReader(reader);
                        } catch (Exception e) {
                                skipRemainingAdResponse(reader, e);
                        }
                        } else {
                            reader.skipValue();
                        }
                        // The setter runs even when nothing was parsed. A null, skipped or failed
                        // value therefore clears a response set by an earlier duplicate key.
                        adUnit.setNativeResponse(nativeResponse);
                        break;
                    }
                    case "hybrid_template": {
                        HybridTemplate hybrid = null;
                        JsonToken hybridToken = reader.peek();
                        if (hybridToken == JsonToken.NULL) {
                            reader.nextNull();
                        } else if (hybridToken == JsonToken.STRING) {
                            String hybridJsonString = reader.nextString();
                            if (!TextUtils.isEmpty(hybridJsonString)) {
                                hybrid = HybridTemplate.toHybridTemplate(hybridJsonString);
                            }
                        } else if (hybridToken == JsonToken.BEGIN_OBJECT) {
                            try {
                                // A failed inline read leaves hybrid null after the drain. As with
                                // nativeResponse, the setter below still runs.
                                hybrid = HybridTemplate.fromReader(reader);
                            } catch (Exception e) {
                                // Left unset; the rest of the hybrid object is drained here
                                skipRemainingAdResponse(reader, e);
                            }
                        } else {
                            reader.skipValue();
                        }
                        adUnit.setHybridTemplate(hybrid);
                        break;
                    }
                    case "template_data": {
                        TemplateData td = null;
                        JsonToken tdToken = reader.peek();
                        if (tdToken == JsonToken.NULL) {
                            reader.nextNull();
                        } else if (tdToken == JsonToken.STRING) {
                            String tdJson = reader.nextString();
                            if (!TextUtils.isEmpty(tdJson)) {
                                td = TemplateData.toTemplateData(tdJson);
                            }
                        } else if (tdToken == JsonToken.BEGIN_OBJECT) {
                            try {
                                // On failure td stays null and the drain starts from the reader's
                                // current depth.
                                td = TemplateData.fromReader(reader);
                            } catch (Exception e) {
                                skipRemainingAdResponse(reader, e);
                            }
                        } else {
                            reader.skipValue();
                        }
                        adUnit.setTemplateData(td);
                        break;
                    }

                    // === Separate endcard URL fields ===
                    case "endcard1":
                        adUnit.setEndcard1(readString(reader));
                        break;
                    case "endcard2":
                        adUnit.setEndcard2(readString(reader));
                        break;

                    // === Tracking and resource URLs ===
                    case "impurls":
                        // This accepts a real array or a string holding a JSON array. The text
                        // "[\"a\",\"b\"]" gives {"a","b"}; null or any other shape gives an empty
                        // array.
                        adUnit.setImpurls(readStringArray(reader));
                        break;
                    case "clkurls":
                        adUnit.setClickUrls(readStringArray(reader));
                        break;
                    case "resources":
                        adUnit.setResource(readStringArray(reader));
                        break;
                    case "is_hb":
                        adUnit.setIsHBInternal(readInt(reader, 0));
                        break;
                    case "adomain":
                        adUnit.setAdomain(readString(reader));
                        break;
                    case "cat":
                        // cat is read as a double, so "cat":"2" gives 2.0. Null or malformed
                        // values give DEFAULT_CAT.
                        adUnit.setCat(readDouble(reader, AdResponse.DEFAULT_CAT));
                        break;
                    case "crid":
                        adUnit.setCrid(readString(reader));
                        break;
                    case "ts":
                        // ts accepts a number or numeric text, for example "123" gives 123. A
                        // fractional number makes nextLong throw, and the outer catch then drops
                        // this whole ad response.
                        adUnit.setTs(readLong(reader, 0));
                        break;
                    case "status":
                        adUnit.setStatusInternal(readInt(reader, 0));
                        break;
                    case "expire":
                        adUnit.setExpire(readInt(reader, AdResponse.DEFAULT_EXPIRE));
                        break;
                    case "server_extras":
                        // Values are flattened to strings by readStringMap. Nested objects and
                        // arrays become empty strings.
                        adUnit.setServerExtras(readStringMap(reader));
                        break;

                    // === Rendering fields ===
                    case "render_width":
                        adUnit.setRenderWidth(readInt(reader, AdResponse.DEFAULT_RENDER_WIDTH));
                        break;
                    case "render_height":
                        adUnit.setRenderHeight(readInt(reader, AdResponse.DEFAULT_RENDER_HEIGHT));
                        break;
                    case "dsp":
                        adUnit.setDsp(readString(reader));
                        break;

                    // === OMSDK verification ===
                    case "omv":
                        // readVerificationResources may return null for null, empty or malformed
                        // input. The field is then set to null rather than to an empty list.
                        adUnit.setOmv(readVerificationResources(reader));
                        break;

                    // === Template rendering fields ===
                    case "play_template_id":
                        adUnit.setPlayTemplateId(readString(reader));
                        break;
                    case "template_style_id":
                        adUnit.setTemplateStyleId(readString(reader));
                        break;
                    case "template_style_url":
                        adUnit.setTemplateStyleUrl(readString(reader));
                        break;
                    case "imp_standard":
                        adUnit.setImpStandard(readInt(reader, 0));
                        break;
                    case "auto":
                        adUnit.setAuto(readInt(reader, 0));
                        break;
                    case "setting": {
                        // Stored as a JSON string; an object is serialized, a plain value is read as text
                        String settingJsonString;
                        try {
                            // An object value is rebuilt through readJsonObject and turned back
                            // into text. A string value is stored as it is, so inline JSON and
                            // already-encoded JSON text both end up as text.
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                // readJsonObject stores numbers as doubles, so the stored text is
                                // a re-serialization of the object rather than the exact input. A
                                // failed read yields null, and that becomes an empty string.
                                JSONObject settingJson = readJsonObject(reader);
                                settingJsonString = settingJson != null ? settingJson.toString() : "";
                            } else {
                                // readString skips arrays and returns "", so a setting sent as an
                                // array is stored as an empty string.
                                settingJsonString = readString(reader);
                            }
                        } catch (Exception e) {
                            // If reading the setting throws, a skip is attempted and its own
                            // failure is swallowed. The setting then falls back to an empty
                            // string.
                            try {
                                reader.skipValue();
                            } catch (Exception ignored) {
                                // Reader state is left as is
                            }
                            settingJsonString = "";
                        }
                        adUnit.setSettingJsonString(settingJsonString);
                        break;
                    }
                    case "rewarded_duration":
                        adUnit.setRewardedDuration(readInt(reader, 0));
                        break;
                    case "disclaimer":
                        adUnit.setDisclaimer(readDisclaimer(reader));
                        break;
                    case "reward_callback_tracking":
                        adUnit.setRewardCallbackTracking(readString(reader));
                        break;
                    case "click_special_sequence":
                        // Only null or a non-scalar value gives "7,6,3". An empty string stays
                        // empty, and a number such as 5 becomes "5".
                        adUnit.setClickSpecialSequence(readStringOrDefault(reader, "7,6,3"));
                        break;
                    case "extend_type":
                        adUnit.setExtendType(readInt(reader, 0));
                        break;
                    case "click_model":
                        adUnit.setClickModel(readInt(reader, AdResponse.DEFAULT_CLICK_MODEL));
                        break;

                    // === Click sequences ===
                    case "click_native_sequence":
                        adUnit.setClickNativeSequence(readStringOrDefault(reader, "6,0,1,2,4,5"));
                        break;
                    case "click_webview_sequence":
                        adUnit.setClickWebViewSequence(readStringOrDefault(reader, "0,1,2,4"));
                        break;

                    // === MRAID refactor feature flag ===
                    case "enable_mraid_refactor":
                        adUnit.setEnabledMraidRefactor(readInt(reader, AdResponse.DEFAULT_ENABLED_MRAID_REFACTOR));
                        break;

                    // === Endcard template IDs ===
                    case "endcard1_id":
                        adUnit.setEndcard1Id(readInt(reader, 0));
                        break;
                    case "endcard2_id":
                        adUnit.setEndcard2Id(readInt(reader, 0));
                        break;
                    case "endcard_template_id":
                        adUnit.setEndCardTemplateId(readString(reader));
                        break;

                    // === Inline install config ===
                    case "inline_install_config":
                        // readJsonObject yields null for null, non-object or failed input. That
                        // null is passed unchanged to applyInlineInstallConfig.
                        AdResponse.applyInlineInstallConfig(adUnit, readJsonObject(reader));
                        break;

                    // === Video duration field ===
                    case "video_duration":
                        adUnit.setVideoDuration(readInt(reader, 0));
                        break;

                    case "countdown":
                        adUnit.setCountdown(readInt(reader, 0));
                        break;
                    case "create_time":
                        // When parsing goes through parseEnvelope, this value is replaced by the
                        // clock time at stamping.
                        adUnit.setCreateTime(readLong(reader, 0));
                        break;

                    case "json_body":
                        // json_body is stored as a rebuilt JSONObject, with numbers as doubles, or
                        // as null when the value is not an object or fails to read.
                        adUnit.setJsonBody(readJsonObject(reader));
                        break;
                    case "campaign_type":
                        adUnit.setCampaignType(readInt(reader, 0));
                        break;

                    default:
                        // Unknown keys are skipped.
                        reader.skipValue();
                        break;
                }
            }
            // This consumes the closing brace, so the reader ends up at the next array element or
            // at the array's end, as parseEnvelope's loop expects.
            reader.endObject();

            return adUnit;
        } catch (Exception outerEx) {
            // A field failed outside the field-level handlers.  Drain the rest
            // of this ad_response so the caller's outer reader can continue
            // with the next ad_responses entry.
            skipRemainingAdResponse(reader, outerEx);
            // Returning null tells parseEnvelope to drop this entry. If the drain above fails, it
            // throws an IOException instead, and parseEnvelope's catch then tries skipValue.
            return null;
        }
    }

    // ================================================================== //
    //  Safety helpers — drain the remaining tokens of an ad_response
    //  after a parse failure in the middle of it.
    // ================================================================== //

    /**
     * Safely drain the remaining tokens of an incomplete {@code ad_response}
     * JSON object from the stream.
     *
     * <p>The braces/brackets are balanced manually until the closing
     * {@code }} of the ad_response object has been consumed.</p>
     *
     * @param reader The JsonReader currently pointing at or inside the ad_response object.
     * @param cause The exception that triggered the drain (used as the cause
     *              when the reader cannot be recovered).
     */
    @SneakyThrows
    public static void skipRemainingAdResponse(final JsonReader reader, final Exception cause) {
            // Drain the stream until we hit the end of the entire ad_response object
            // so that the reader is properly balanced for the outer ad_responses array.
            int depth = 1;
            // A depth of 1 assumes the reader is inside one open object or array, and the loop
            // stops after consuming the close that matches it. Trace from inside
            // {"a":1,"b":{"c":[2]}} after "a":1: name b, object (depth 2), name c, array (depth
            // 3), 2 skipped, array end (2), object end (1), outer end (0), stop.
            while (depth > 0) {
                try {
                    JsonToken token = reader.peek();
                    // END_DOCUMENT means the matching close never came. The IOException thrown
                    // here is caught just below and replaced.
                    if (token == JsonToken.END_DOCUMENT) {
                        throw new IOException("Unexpected end of document while skipping ad_response");
                    }
                    if (token == JsonToken.END_OBJECT) {
                        reader.endObject();
                        depth--;
                    } else if (token == JsonToken.END_ARRAY) {
                        reader.endArray();
                        depth--;
                    } else if (token == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();
                        depth++;
                    } else if (token == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray();
                        depth++;
                    } else if (token == JsonToken.NAME) {
                        // Names are consumed one by one and every scalar is passed to skipValue.
                        // Only brackets change the depth count, so every object and array is
                        // counted once on entry and once on exit.
                        reader.nextName();
                    } else {
                        reader.skipValue();
                    }
                } catch (Exception e) {
                    // The rethrown exception carries the original parse failure as its cause, not
                    // the drain error. @SneakyThrows lets it leave without a throws clause.
                    throw new IOException("JsonReader state unrecoverable after ad_response parse failure", cause);
                }
            }
    }

    // ================================================================== //
    //  Type-safe stream readers
    //  ================================================================== //

    /**
     * Read an int field, tolerating type mismatches from the server.
     */
    public static int readInt(final JsonReader reader, final int defaultValue) throws IOException {
        // The reader peeks first so that each token type is consumed by the matching call.
        // Whatever the type, exactly one value is always taken from the stream.
        JsonToken token = reader.peek();
        switch (token) {
            case NUMBER:
                // nextInt throws NumberFormatException for numbers that are not exact ints, such
                // as 1.5 or 3000000000. That is not caught here: in parseAdResponse it reaches the
                // outer catch, and the whole ad response is dropped.
                return reader.nextInt();
            case STRING:
                try {
                    // Numeric text is accepted, so "42" gives 42. Text such as "4.2", " 42" or
                    // "abc" gives the default.
                    return Integer.parseInt(reader.nextString());
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            case NULL:
                reader.nextNull();
                return defaultValue;
            default:
                // Booleans, objects and arrays are discarded whole and give the default.
                reader.skipValue();
                return defaultValue;
        }
    }

    /**
     * Read a double field, tolerating type mismatches from the server.
     */
    private static double readDouble(final JsonReader reader, final double defaultValue) throws IOException {
        JsonToken token = reader.peek();
        switch (token) {
            case NUMBER:
                // nextDouble reads integers too, so 3 gives 3.0.
                return reader.nextDouble();
            case STRING:
                try {
                    // Double.parseDouble accepts forms like "1e3", which gives 1000.0. Text it
                    // cannot parse gives the default.
                    return Double.parseDouble(reader.nextString());
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            case NULL:
                reader.nextNull();
                return defaultValue;
            default:
                reader.skipValue();
                return defaultValue;
        }
    }

    /**
     * Read a long field, tolerating type mismatches from the server.
     */
    private static long readLong(final JsonReader reader, final long defaultValue) throws IOException {
        JsonToken token = reader.peek();
        switch (token) {
            case NUMBER:
                // nextLong throws for fractional numbers such as 2.5. The caller's catch handles
                // that.
                return reader.nextLong();
            case STRING:
                try {
                    // "123" gives 123. Text with a fraction or with letters gives the default.
                    return Long.parseLong(reader.nextString());
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            case NULL:
                reader.nextNull();
                return defaultValue;
            default:
                reader.skipValue();
                return defaultValue;
        }
    }

    /**
     * Read a String field, tolerating type mismatches from the server.
     */
    public static String readString(final JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        switch (token) {
            case NUMBER:
                // A number comes back as its literal text, so 12 gives "12". This keeps numeric
                // ids readable as strings.
                return reader.nextString();
            case STRING:
                return reader.nextString();
            case NULL:
                reader.nextNull();
                // Null maps to "" rather than to null, which matches the empty-string defaults
                // seeded in parseAdResponse.
                return "";
            case BOOLEAN:
                // Booleans become "true" or "false".
                return String.valueOf(reader.nextBoolean());
            default:
                // Objects and arrays are discarded whole and give "".
                reader.skipValue();
                return "";
        }
    }

    /**
     * Read a String field, returning the provided default when the JSON value is null or not a scalar.
     */
    public static String readStringOrDefault(final JsonReader reader, final String defaultValue) throws IOException {
        JsonToken token = reader.peek();
        switch (token) {
            case NUMBER:
                return reader.nextString();
            case STRING: {
                String value = reader.nextString();
                // An empty string is returned as "", not replaced by the default. Only null and
                // non-scalar values fall back.
                return value != null ? value : defaultValue;
            }
            case NULL:
                reader.nextNull();
                return defaultValue;
            case BOOLEAN:
                return String.valueOf(reader.nextBoolean());
            default:
                reader.skipValue();
                return defaultValue;
        }
    }

    /**
     * Read a String array, tolerating type mismatches from the server.
     * Handles: Array -> String[], String holding a JSON array -> String[].
     */
    public static String[] readStringArray(final JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            // Null and, below, empty text both give a new empty array rather than null.
            reader.nextNull();
            return new String[0];
                }
        if (token == JsonToken.STRING) {
            String str = reader.nextString();
            if (TextUtils.isEmpty(str)) {
                return new String[0];
            }
            // Try parsing as JSON array string
            try {
                // The string is parsed as JSON array text, and each element is turned to text by
                // optString. For example "[\"a\",2]" gives {"a","2"}. Text that is not an array,
                // such as "a,b", gives an empty array.
                JSONArray jsonArray = new JSONArray(str);
                String[] arr = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    arr[i] = jsonArray.optString(i, "");
                }
                return arr;
            } catch (Exception e) {
                // Not a JSON array
                return new String[0];
            }
        }
        if (token == JsonToken.BEGIN_ARRAY) {
            ArrayList<String> results = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                // Elements go through readString, so a null element becomes "" and a nested object
                // or array becomes "". The element count always matches the JSON array.
                results.add(readString(reader));
            }
            reader.endArray();
            return results.toArray(new String[0]);
        }
        // Fallback: skip and return empty
        reader.skipValue();
        // Numbers, booleans and objects here give an empty array after being skipped.
        return new String[0];
    }

    /**
     * Read a Map of String keys to String values.
     * Maps JSON object key/value pairs. Nested objects and arrays become empty strings.
     */
    public static HashMap<String, String> readStringMap(final JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return new HashMap<>();
        }
        if (token != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return new HashMap<>();
        }
        HashMap<String, String> map = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            // readString flattens each value: numbers and booleans become text, while null and
            // nested containers become "". For example {"a":1,"b":{}} gives a→"1", b→"".
            String value = readString(reader);
            // When a key repeats, the later value replaces the earlier one in the map.
            map.put(key, value);
        }
        reader.endObject();
        return map;
    }

    /** Parse VideoResponse object from the given reader. */
    public static VideoResponse readVideoResponse(final JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        if (token == JsonToken.STRING) {
            String json = reader.nextString();
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            // This takes a string holding JSON text. Parsing is left to
            // VideoResponse.toVideoResponse.
            return VideoResponse.toVideoResponse(json);
        }
        if (token == JsonToken.BEGIN_OBJECT) {
            try {
                // fromReader consumes the inline object from the shared reader.
                return VideoResponse.fromReader(reader);
            } catch (Exception e) {
                // Drain the rest of the enclosing ad_response entry.
                skipRemainingAdResponse(reader, e);
                // This returns null after the drain. The drain starts from the depth the reader
                // had reached when the failure happened.
                return null;
            }
        }
        // Numbers, booleans and arrays are skipped and give null.
        reader.skipValue();
        return null;
    }

    /** Parse disclaimer field: JSON string or object. */
    public static AdDisclosure readDisclaimer(final JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        if (token == JsonToken.STRING) {
            String str = reader.nextString();
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            try {
                // The string form reads only four keys; recommendations_rules and erid are read
                // only from the inline object form. optString without a fallback gives "" for a
                // missing advertiser_info.
                JSONObject json = new JSONObject(str);
                AdDisclosure disclaimer = new AdDisclosure();
                disclaimer.text = json.optString("text", "");
                disclaimer.percent = json.optInt("percent", 0);
                disclaimer.aboutAdvertiserLink = json.optString("about_advertiser_link", "");
                disclaimer.advertiserInfo = json.optString("advertiser_info");
                return disclaimer;
            } catch (Exception e) {
                // Text that is not a JSON object gives null. The string has already been consumed,
                // so the stream stays aligned.
                return null;
            }
        }
        if (token == JsonToken.BEGIN_OBJECT) {
            try {
                AdDisclosure disclaimer = new AdDisclosure();
                // In the object form, a null key value becomes "" or 0 through readString and
                // readInt.
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    switch (name) {
                        case "recommendations_rules":
                            disclaimer.recommendationsRules = readString(reader);
                            break;
                        case "erid":
                            disclaimer.erid = readString(reader);
                            break;
                        case "percent":
                            disclaimer.percent = readInt(reader, 0);
                            break;
                        case "text":
                            disclaimer.text = readString(reader);
                            break;
                        case "advertiser_info":
                            disclaimer.advertiserInfo = readString(reader);
                            break;
                        case "about_advertiser_link":
                            disclaimer.aboutAdvertiserLink = readString(reader);
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
                return disclaimer;
            } catch (Exception e) {
                // After a failure inside the object, the drain runs from the current depth and the
                // disclaimer is left null.
                skipRemainingAdResponse(reader, e);
                return null;
            }
        }
        reader.skipValue();
        return null;
    }

    /** Parse verification resources array from the given reader. */
    public static ArrayList<TrackingEntry> readVerificationResources(final JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        // JSON array given as a string
        if (token == JsonToken.STRING) {
            String jsonStr = reader.nextString();
            if (TextUtils.isEmpty(jsonStr)) {
                return null;
            }
            try {
                ArrayList<TrackingEntry> list = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(jsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getJSONObject throws when any element is not an object. That fails the whole
                    // list, and the method returns null rather than keeping the other entries.
                    JSONObject obj = jsonArray.getJSONObject(i);
                    TrackingEntry entry = new TrackingEntry(
                        obj.optString("url", ""),
                        obj.optString("vendor", ""),
                        obj.optString("params", ""));
                    list.add(entry);
                }
                return list;
            } catch (Exception e) {
                return null;
            }
        }
        if (token == JsonToken.BEGIN_ARRAY) {
            try {
                ArrayList<TrackingEntry> list = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    // Null or non-object elements come back as null and are dropped, so the list
                    // only holds entries read from objects.
                    TrackingEntry entry = readVerificationResource(reader);
                    if (entry != null) {
                        list.add(entry);
                    }
                }
                reader.endArray();
                return list;
            } catch (Exception e) {
                // Any failure partway through the array gives null. The reader is not drained
                // here.
                return null;
            }
        }
        reader.skipValue();
        return null;
    }

    /** Parse a single verification resource object from the given reader. */
    public static TrackingEntry readVerificationResource(final JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        if (token != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return null;
        }
        // Missing keys leave url, vendor or params as "". An empty object still yields an entry
        // with three empty strings.
        String url = "";
        String vendor = "";
        String params = "";
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "url":
                    url = readString(reader);
                    break;
                case "vendor":
                    vendor = readString(reader);
                    break;
                case "params":
                    params = readString(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return new TrackingEntry(url, vendor, params);
    }

    /** Safely parse a JSONObject from the JsonReader's current-stream token. */
    public static JSONObject readJsonObject(final JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        if (token != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return null;
        }
        // Build a JSONObject by streaming fields
        try {
            // This rebuilds the object key by key from the stream. Numbers are stored as doubles,
            // so {"n":5} gives n=5.0, and nested values are read by recursion.
            JSONObject obj = new JSONObject();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                JsonToken t = reader.peek();
                switch (t) {
                    case STRING:
                        obj.put(name, reader.nextString());
                        break;
                    case NUMBER:
                        obj.put(name, reader.nextDouble());
                        break;
                    case BOOLEAN:
                        obj.put(name, reader.nextBoolean());
                        break;
                    case NULL:
                        reader.nextNull();
                        // JSONObject.NULL keeps the key present with a JSON null value instead of
                        // leaving it out.
                        obj.put(name, JSONObject.NULL);
                        break;
                    case BEGIN_OBJECT:
                        // A nested object that fails to read comes back as null and is passed to
                        // put as it is.
                        obj.put(name, readJsonObject(reader));
                        break;
                    case BEGIN_ARRAY:
                        obj.put(name, readJsonArray(reader));
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            return obj;
        } catch (Exception e) {
            // Any failure gives null. Tokens already read are not put back.
            return null;
        }
    }

    /** Safely parse a JSONArray from the current stream token. */
    public static JSONArray readJsonArray(final JsonReader reader) {
        try {
            JSONArray arr = new JSONArray();
            // Unlike readJsonObject, a value that is not an array is skipped and gives an empty
            // JSONArray, not null.
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue();
                return arr;
            }
            reader.beginArray();
            while (reader.hasNext()) {
                JsonToken t = reader.peek();
                switch (t) {
                    case STRING:
                        arr.put(reader.nextString());
                        break;
                    case NUMBER:
                        // Array numbers are stored as doubles too, so [1] gives [1.0].
                        arr.put(reader.nextDouble());
                        break;
                    case BOOLEAN:
                        arr.put(reader.nextBoolean());
                        break;
                    case NULL:
                        reader.nextNull();
                        arr.put(JSONObject.NULL);
                        break;
                    case BEGIN_OBJECT:
                        arr.put(readJsonObject(reader));
                        break;
                    case BEGIN_ARRAY:
                        arr.put(readJsonArray(reader));
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endArray();
            return arr;
        } catch (Exception e) {
            // A failure gives a new empty array. Elements already read are discarded.
            return new JSONArray();
        }
    }

    /**
     * Parse the ec_list JSON array from the current stream.
     *
     * <p>Expected format: array of objects, each with fields
     * {@code scene} (string), {@code template_id} (int), {@code next} (string).</p>
     */
    public static ArrayList<EndCardItem> readEndCardList(final JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            // Both null and a value that is not an array give null, never an empty list.
            return null;
        }
        if (token != JsonToken.BEGIN_ARRAY) {
            reader.skipValue();
            return null;
        }
        ArrayList<EndCardItem> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            try {
                // readEndCardItem returns null for elements that are not objects or that lack a
                // scene. Those elements are consumed but not added.
                EndCardItem item = readEndCardItem(reader);
                if (item != null) {
                    list.add(item);
                }
            } catch (Exception e) {
                // Skip malformed items to preserve the array, but catch errors
                // during skipping as well.
                try {
                    // If an item fails after its beginObject, the reader is one level inside that
                    // item, so the drain stops at the item's closing brace and the loop goes on to
                    // the next item. Drain failures are ignored.
                    skipRemainingAdResponse(reader, e);
                } catch (Exception ignored) {
                    // Ignore unrecoverable stream state during skipping
                }
            }
        }
        reader.endArray();
        // An empty result also becomes null. Both [] and [{"template_id":1}], which has no scene,
        // give null.
        return list.isEmpty() ? null : list;
    }

    /** Parse a single ec_list item object. */
    public static EndCardItem readEndCardItem(final JsonReader reader) throws IOException {
        // Anything that is not an object is skipped, so the array stays aligned.
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return null;
        }
        reader.beginObject();
        String scene = null;
        String nextUrl = null;
        // templateId stays 0 when template_id is absent, null or unparsable. A string "3" gives 3
        // through readInt.
        int templateId = 0;
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "scene":
                    scene = readString(reader);
                    // An empty or null scene counts as missing, which drops the item below.
                    if (scene.isEmpty()) scene = null;
                    break;
                case "template_id":
                    templateId = readInt(reader, 0);
                    break;
                case "next":
                    nextUrl = readString(reader);
                    // An empty or null next value becomes null rather than "".
                    if (nextUrl.isEmpty()) nextUrl = null;
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // A scene is required. {"template_id":2,"next":"u"} is read in full but returns null.
        if (scene == null) {
            return null;
        }
        return new EndCardItem(templateId, scene, nextUrl);
    }
}
