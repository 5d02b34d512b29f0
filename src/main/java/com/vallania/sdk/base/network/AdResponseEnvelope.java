package com.vallania.sdk.base.network;

import java.util.ArrayList;
import java.util.List;

/**
 * The top level of an ad answer as the streaming parser reads it: status fields, the follow-up
 * URL and the parsed ad responses.
 */
public final class AdResponseEnvelope {
    public int code;
    public String message;
    public int ort;
    public String nextUrl;
    public int state;
    public boolean hasAdResponses;
    public final List<AdResponse> adResponses = new ArrayList<>();
}
