/*
 * Gives every subclass the ReportDatabase kept in the global SdkState, creating it from the
 * state's context when IntParser.isNull reports the field unset, so later reporters reuse that
 * same instance.
 */
package com.vallania.sdk.track.reporter;

import com.vallania.sdk.base.common.SdkGlobals;
import com.vallania.sdk.base.common.SdkState;
import com.vallania.sdk.base.common.util.IntParser;
import com.vallania.sdk.track.db.ReportDatabase;

/**
 * 依赖数据库的上报器基类，首次使用时创建共享的数据库实例。
 */
public abstract class DbBackedReporter extends BaseReporter {

    public final ReportDatabase database;

    public DbBackedReporter() {
        SdkState state = SdkGlobals.state;
        if (IntParser.isNull(state.database))
            state.database = new ReportDatabase(state.context);
        database = state.database;
    }
}
