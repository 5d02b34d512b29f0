package com.vallania.sdk.track.reporter;

import com.vallania.sdk.base.common.SdkEnv;
import com.vallania.sdk.base.common.SdkGlobals;
import com.vallania.sdk.track.db.TrackDao;

/**
 * Reporter backed by the shared track database, created lazily on first use.
 */
public abstract class DatabaseReporter extends BaseReporter {

  public final TrackDao database;

  /**
   * Every reporter shares the single TrackDao held in SdkGlobals.env; the first reporter
   * constructed creates it.
   */
  public DatabaseReporter() {
    SdkEnv sdkEnv = SdkGlobals.env;
    if (sdkEnv.trackDao == null) {
      sdkEnv.trackDao = new TrackDao(sdkEnv.context);
    }
    database = sdkEnv.trackDao;
  }
}
