/*
 * Routes campaign database requests to the campaign DAO held by AdResponseStore; each request is
 * named by a method string and carries an untyped value. execute picks the operation from both the
 * method name and the runtime type of the value. isAsync chooses between running it inline and
 * queuing it on this instance's single worker thread. Results and failures are reported through
 * ApiResultCallback, whose argument may be a list, a Long, a String message or a Throwable, so
 * callers must check its type.
 */
package com.vallania.sdk.flow.api;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.AdResponseStore;
import com.vallania.sdk.base.common.campaign.db.CampaignDao;
import com.vallania.sdk.base.common.campaign.db.CampaignInsertListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DatabaseApiProvider implements ApiProvider {
    /**
     * One worker thread runs queued tasks in submission order, so the Async variants of this
     * instance never run two database operations at once. Their callbacks fire on that worker
     * thread rather than on the caller's.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final void execute(String method, Object value, ApiRequest request, ComponentContext context, boolean isAsync, ApiResultCallback callback) {
        try {
            // A null method makes the switch throw NullPointerException, and an unknown one throws
            // IllegalArgumentException. Both land in the catch below, which only logs, so the
            // callback is not invoked for them.
            switch (method) {
                // Each case acts only when value has the expected runtime type. For example, a
                // Long 2 passed to query fails the Integer test, so nothing runs and the callback
                // is never called.
                case "query":
                    // 查询数据库逻辑
                    if (value instanceof Integer) {
                        if (isAsync) {
                            queryCampaignsAsync((int) value, callback);
                        } else {
                            queryCampaigns((int) value, callback);
                        }
                    }
                    break;
                case "insert":
                    // 插入数据库逻辑
                    if (value instanceof AdResponse) {
                        if (isAsync) {
                            insertCampaignAsync((AdResponse) value, callback);
                        } else {
                            insertCampaign((AdResponse) value, callback);
                        }
                    }
                    break;
                // update has two meanings. An AdResponse sets that campaign's status to 1. An
                // Integer is the new status, and the campaign is taken from the context under the
                // key adResponse.
                case "update":
                    // 更新数据库逻辑
                    if (value instanceof AdResponse) {
                        if (isAsync) {
                            updateCampaignAsync((AdResponse) value, callback);
                        } else {
                            updateCampaign((AdResponse) value, callback);
                        }
                    } else if (value instanceof Integer) {
                        // 更新Campaign状态
                        if (isAsync) {
                            updateCampaignStatusAsync((Integer) value, context, callback);
                        } else {
                            updateCampaignStatus((Integer) value, context, callback);
                        }
                    }
                    break;
                // delete with a String issues raw SQL against zm_campaign by unit_id, whereas
                // deleteByUnitId below goes through the DAO's own deleteCampaignsByUnitId. An
                // AdResponse deletes the row matching its id.
                case "delete":
                    // 删除数据库逻辑
                    if (value instanceof String) {
                        if (isAsync) {
                            deleteCampaignsByUnitIdAsync((String) value, callback);
                        } else {
                            deleteCampaignsByUnitId((String) value, callback);
                        }
                    } else if (value instanceof AdResponse) {
                        if (isAsync) {
                            deleteCampaignByIdAsync((AdResponse) value, callback);
                        } else {
                            deleteCampaignById((AdResponse) value, callback);
                        }
                    }
                    break;
                case "deleteByUnitId":
                    if (value instanceof String) {
                        if (isAsync) {
                            removeCampaignsByUnitIdAsync((String) value, callback);
                        } else {
                            removeCampaignsByUnitId((String) value, callback);
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown method: " + method);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [DatabaseApiProvider] execute failed: ", e));
        }
    }

    /**
     * Each Async method only queues the matching synchronous method on executor. The catch handles
     * a refused submission, such as a RejectedExecutionException after shutdown, and reports the
     * Throwable to the callback on the caller's thread.
     */
    public final void queryCampaignsAsync(int status, ApiResultCallback callback) {
        try {
            executor.execute(() -> queryCampaigns(status, callback));
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to query campaigns async", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    public final void insertCampaignAsync(AdResponse adResponse, ApiResultCallback callback) {
        try {
            executor.execute(() -> insertCampaign(adResponse, callback));
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to insert campaign async", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    public final void updateCampaignAsync(AdResponse adResponse, ApiResultCallback callback) {
        try {
            executor.execute(() -> updateCampaign(adResponse, callback));
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to update campaign async", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    public final void updateCampaignStatusAsync(int status, ComponentContext context, ApiResultCallback callback) {
        try {
            executor.execute(() -> updateCampaignStatus(status, context, callback));
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to update campaign status async", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    public final void removeCampaignsByUnitIdAsync(String unitId, ApiResultCallback callback) {
        try {
            executor.execute(() -> removeCampaignsByUnitId(unitId, callback));
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to delete campaign by unitId", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    public final void deleteCampaignsByUnitIdAsync(String unitId, ApiResultCallback callback) {
        try {
            executor.execute(() -> deleteCampaignsByUnitId(unitId, callback));
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to delete campaign async", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    public final void deleteCampaignByIdAsync(AdResponse adResponse, ApiResultCallback callback) {
        try {
            executor.execute(() -> deleteCampaignById(adResponse, callback));
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to delete campaign async by id", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * The callback gets the ArrayList when at least one campaign has the given status, and a
     * String message when none do. An empty result therefore arrives as a String, never as an
     * empty list.
     */
    public static void queryCampaigns(int status, ApiResultCallback callback) {
        try {
            ArrayList<AdResponse> responses = AdResponseStore.INSTANCE.getCampaignDao().queryAllCampaigns(status);
            if (!responses.isEmpty()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Campaign queried successfully");
                callback.onResult(responses);
            } else {
                callback.onResult("Campaign queried failed,results is empty!");
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to delete campaign", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * The DAO's insertCampaignAsync receives a listener, and the callback is invoked from that
     * listener rather than before this method returns. Even the synchronous path therefore
     * completes whenever the DAO calls back.
     */
    public static void insertCampaign(AdResponse adResponse, ApiResultCallback callback) {
        try {
            AdResponseStore.INSTANCE.getCampaignDao().insertCampaignAsync(adResponse, new CampaignInsertListener() {
                @Override
                public void onSuccess(Serializable data) {
                    // The Serializable from the DAO is cast to Long before forwarding, so any
                    // other payload type throws ClassCastException here.
                    callback.onResult((Long) data);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Campaign inserted successfully");
                }

                @Override
                public void onError(Throwable throwable) {
                    callback.onResult(throwable);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("Campaign inserted failed, error:", throwable));
                }
            });
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to insert campaign", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * Writes status 1 for adResponse's id whatever else the response holds. Success produces no
     * callback; only a thrown error does, for example a NullPointerException when adResponse is
     * null.
     */
    public final void updateCampaign(AdResponse adResponse, ApiResultCallback callback) {
        try {
            AdResponseStore.INSTANCE.getCampaignDao().updateCampaignStatus(1, adResponse.getId());
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to update campaign", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    public static void updateCampaignStatus(int status, ComponentContext context, ApiResultCallback callback) {
        try {
            // A null context or a missing adResponse entry makes this a no-op with no callback. An
            // entry of another type throws ClassCastException, which is reported to the callback.
            AdResponse adResponse = context != null ? (AdResponse) context.get("adResponse") : null;
            if (adResponse != null) {
                AdResponseStore.INSTANCE.getCampaignDao().updateCampaignStatus(status, adResponse.getId());
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to update campaign", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    public static void removeCampaignsByUnitId(String placementId, ApiResultCallback callback) {
        // Null and empty unit ids are rejected before the try, and the message is sent to the
        // callback as a String. A valid id is deleted through the DAO, and success is not
        // reported.
        if (TextUtils.isEmpty(placementId)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to delete campaign, unitId is empty!");
            callback.onResult("Failed to delete campaign, unitId is empty!");
            return;
        }
        try {
            AdResponseStore.INSTANCE.getCampaignDao().deleteCampaignsByUnitId(placementId);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to delete campaign", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    public static void deleteCampaignsByUnitId(String unitId, ApiResultCallback callback) {
        try {
            // The DAO is fetched before the empty check, so a failure to obtain it is reported
            // through the outer catch even when unitId is empty. An empty unitId itself returns
            // without any callback.
            CampaignDao campaignDao = AdResponseStore.INSTANCE.getCampaignDao();
            if (TextUtils.isEmpty(unitId)) {
                return;
            }
            try {
                // This casts the DAO's helper to SQLiteOpenHelper. A failed cast, like any SQL
                // error, is caught by the inner handler, logged at debug level and passed to the
                // callback.
                SQLiteDatabase database = ((SQLiteOpenHelper) campaignDao.dbHelper).getWritableDatabase();
                // A missing or closed database ends the call with no callback.
                if (database == null || !database.isOpen()) {
                    return;
                }
                // unitId is passed as a bind argument for the ? placeholder, so SQLite binds it as
                // a value and quotes in it need no escaping. A successful delete is not reported
                // to the callback.
                database.execSQL("DELETE FROM zm_campaign WHERE unit_id = ?", new Object[]{unitId});
            } catch (Exception e) {
                DeveloperLog.LogD("CampaignDao", e.getMessage());
                if (callback != null) {
                    callback.onResult(e);
                }
            }
        } catch (Throwable e) {
            // Reached for failures outside the inner block, such as getCampaignDao. It also
            // catches Errors from inside that block, which the inner catch of Exception does not
            // take.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to delete campaign", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    public static void deleteCampaignById(AdResponse adResponse, ApiResultCallback callback) {
        // A null adResponse is answered with a String message rather than a Throwable. An empty id
        // further down returns with no callback at all.
        if (adResponse == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to delete campaign, adResponse is null!");
            callback.onResult("Failed to delete campaign, adResponse is null!");
            return;
        }
        try {
            String campaignId = adResponse.getId();
            CampaignDao campaignDao = AdResponseStore.INSTANCE.getCampaignDao();
            if (TextUtils.isEmpty(campaignId)) {
                return;
            }
            try {
                SQLiteDatabase database = ((SQLiteOpenHelper) campaignDao.dbHelper).getWritableDatabase();
                if (database == null || !database.isOpen()) {
                    return;
                }
                // Deletes by campaign_id, using the response's id as the bound argument.
                // Closed-database and error handling follow the same pattern as
                // deleteCampaignsByUnitId.
                database.execSQL("DELETE FROM zm_campaign WHERE campaign_id = ? ", new Object[]{campaignId});
            } catch (Exception e) {
                DeveloperLog.LogD("CampaignDao", e.getMessage());
                if (callback != null) {
                    callback.onResult(e);
                }
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to delete campaign", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }
}
