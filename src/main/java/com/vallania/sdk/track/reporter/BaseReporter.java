/*
 * Empty abstract base that TrackReporter extends, declaring no members.
 */
package com.vallania.sdk.track.reporter;

public abstract class BaseReporter {



}
