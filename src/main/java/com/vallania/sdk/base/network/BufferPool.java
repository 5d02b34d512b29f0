package com.vallania.sdk.base.network;

/** The {@link RequestInterceptor} that {@link Networking} hands to its OkHttp stacks. */
public final class BufferPool extends RequestInterceptor {}
