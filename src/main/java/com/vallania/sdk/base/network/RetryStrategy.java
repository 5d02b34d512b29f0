package com.vallania.sdk.base.network;

/**
 * Marks a settings request that may be retried: settings retries are enabled with a positive
 * retry count.
 */
public final class RetryStrategy {
}
