package com.vallania.sdk.base.network;

/** {@link ResponseBodyReader} under the name older requests use. */
public final class ResponseReader extends ResponseBodyReader {}
