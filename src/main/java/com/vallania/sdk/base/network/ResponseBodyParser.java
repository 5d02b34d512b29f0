package com.vallania.sdk.base.network;

/** {@link ResponseBodyReader} under the name some requests use. */
public final class ResponseBodyParser extends ResponseBodyReader {}
