package com.vallania.sdk.track.api;

/**
 * Base of the services that send stored events to the event URL.
 */
public abstract class BaseReportService {
}
