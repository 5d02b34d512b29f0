/*
 * Routes campaign database requests, named by a method string and typed by the request object, to
 * CampaignStore's DAO or to raw SQL on its writable database. execute picks a handler from the
 * pair of method and request type, then either runs it on the caller's thread or queues it on the
 * single-thread executor. Every handler is static except markCampaignUpdated, so the async
 * wrappers only add the thread hop. Results and errors go back through ApiResultCallback, but
 * several paths end without calling it.
 */
package com.vallania.sdk.flow.api;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.CampaignStore;
import com.vallania.sdk.base.common.campaign.db.CampaignDao;
import com.vallania.sdk.base.common.campaign.db.CampaignQueryCallback;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 数据库操作提供器
 * 负责处理 CampaignStore 相关的 insert/update/delete/query 操作
 */
public class DatabaseApiProvider implements ApiProvider {

    /**
     * One worker thread, so every *Async call runs on it strictly in submission order, one at a
     * time, and never on the caller's thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(); // 线程池
 
    @Override
    public final void execute(
            String method,
            Object request,
            ComponentIntermediateState componentIntermediateState,
            ComponentContext context,
            boolean asyncExecution,
            ApiResultCallback callback
    ) {
        
        // Exceptions from synchronous handlers, and the IllegalArgumentException for an unknown
        // method, are all caught by the catch at the end and only logged, so the caller gets no
        // callback in those cases.
        try {
            switch (method) {
                case "query":
                    // A request of any type other than the one the branch expects falls through to
                    // break, and no callback is invoked.
                    if (request instanceof Integer) {
                        int status = (int) request;
                        // The integer goes unchanged to getTopCampaigns, and an async request
                        // returns at once with the result delivered later from the executor
                        // thread.
                        if (asyncExecution) { queryAsync(status, callback); } else { queryCampaigns(status, callback); }
                    }
                    break;
                case "insert":
                    if (request instanceof AdResponse) {
                        AdResponse adResponse = (AdResponse) request;
                        if (asyncExecution) {
                            insertAsync(adResponse, callback);
                        } else {
                            insertCampaign(adResponse, callback);
                        }
                    }
                    break;

                case "update":
                    if (request instanceof AdResponse) {
                        AdResponse AdResponse = (AdResponse) request;
                        if (asyncExecution) {
                            updateAsync(AdResponse, callback);
                        } else {
                            markCampaignUpdated(AdResponse, callback);
                        }
                       
                    } else if (request instanceof Integer) {
                        if (asyncExecution) {
                            updateByIdAsync(((Integer) request).intValue(), context, callback);
                        } else {
                            updateCampaign(((Integer) request).intValue(), context, callback);
                        }
                    }
                    break;

                case "deleteByUnitId":
                    if (request instanceof String) {
                        if (asyncExecution) {
                            removeByUnitIdAsync((String) request, callback);
                        } else {
                            removeCampaignsByUnitId((String) request, callback);
                        }
                    }
                    break;
                // With a String, "delete" removes rows by unit_id through raw SQL, while
                // "deleteByUnitId" calls the DAO's deleteInvalidCampaigns with the same string.
                case "delete":
                    if (request instanceof String) {
                        if (asyncExecution) {
                            deleteByUnitIdSqlAsync((String) request, callback);
                        } else {
                            deleteCampaignsByUnitIdSql((String) request, callback);
                        }
                    }
                    else if (request instanceof AdResponse) {
                        if (asyncExecution) {
                            deleteAsync((AdResponse) request, callback);
                        } else {
                            deleteCampaign((AdResponse) request, callback);
                        }
                    }
                    break;
                default:
                    // This throw happens inside the try, so it is logged by the catch below and
                    // never reaches the caller.
                    throw new IllegalArgumentException("Unknown method: " + method);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [DatabaseApiProvider] execute failed: ", e));
        }
    }

    public final void queryAsync(int i, ApiResultCallback callback) {
        executor.execute(() -> queryCampaigns(i,callback));
    }

    /**
     * The callback must not be null: both the empty and the failing path call it without a check.
     */
    public static void queryCampaigns(int i, ApiResultCallback apiResultCallback) {
        try {
            ArrayList<AdResponse> campaigns = CampaignStore.INSTANCE.getCampaignDao().getTopCampaigns(i);
            // An empty list counts as failure and is reported as a message string rather than a
            // Throwable.
            if (campaigns.isEmpty()) {
                apiResultCallback.onFailure("Campaign queried failed,results is empty!");
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Campaign queried successfully");
                apiResultCallback.onSuccess(campaigns);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to delete campaign", e);
            // Any exception from the DAO call is logged and forwarded to onFailure.
            apiResultCallback.onFailure(e);
        }
    }

    public final void insertAsync(AdResponse AdResponse, ApiResultCallback apiResultCallback) {
        executor.execute(() -> insertCampaign(AdResponse,apiResultCallback));
    }

    public static void insertCampaign(AdResponse AdResponse, ApiResultCallback apiResultCallback) {
        try {
            // The DAO reports through its own callback, and both outcomes are forwarded unchanged,
            // with the callback invoked before the log line.
            CampaignStore.INSTANCE.getCampaignDao().insertCampaignAsync(AdResponse, new CampaignQueryCallback<Long>() {
                            @Override
                            public void onSuccess(Long result) {
                                apiResultCallback.onSuccess(result);
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Campaign inserted successfully");
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                apiResultCallback.onFailure(error);
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Campaign inserted failed, error:" + error);
                            }
            });
        } catch (Exception e) {
            // Only an exception thrown while starting the DAO call lands here, and it is logged
            // but not passed to apiResultCallback.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to insert campaign", e);
        }
    }

    /**
     * Both update wrappers queue the synchronous method on the executor, so their effects keep
     * submission order relative to other queued operations.
     */
    public final void updateAsync(AdResponse AdResponse, ApiResultCallback apiResultCallback) {
        executor.execute(() -> markCampaignUpdated(AdResponse,apiResultCallback));
    }

    public final void updateByIdAsync(int intValue, ComponentContext context, ApiResultCallback apiResultCallback) {
        executor.execute(() -> updateCampaign(intValue, context, apiResultCallback));
    }

    /**
     * The two unit-id delete wrappers differ only in which synchronous delete they queue.
     */
    public final void removeByUnitIdAsync(String toString, ApiResultCallback apiResultCallback) {
        executor.execute(() -> removeCampaignsByUnitId(toString,apiResultCallback));
    }

    public final void deleteByUnitIdSqlAsync(String toString, ApiResultCallback apiResultCallback) {
        executor.execute(() -> deleteCampaignsByUnitIdSql(toString, apiResultCallback));
    }

    /**
     * Deletes queued here run after any insert or update submitted earlier on the same executor.
     */
    public final void deleteAsync(AdResponse AdResponse, ApiResultCallback apiResultCallback) {
        executor.execute(() -> deleteCampaign(AdResponse,apiResultCallback));
    }

    public static void updateCampaign(int intValue, ComponentContext context, ApiResultCallback apiResultCallback) {
        try {
            // A null context or a missing "adResponse" entry leaves this null, and the method
            // returns without any callback; a value of another type throws ClassCastException,
            // reported through onFailure.
            AdResponse AdResponse = null;
            if (context != null) {
                AdResponse = (AdResponse) context.get("adResponse");
            }
            if (AdResponse == null) return;

            // For example, intValue 2 with a campaign id "c1" sets that campaign's status to 2;
            // success calls no callback.
            CampaignStore.INSTANCE.getCampaignDao()
                    .updateCampaignStatus(intValue, AdResponse.getId());
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to update campaign", e);
            apiResultCallback.onFailure(e);
        }
    }

    public static void removeCampaignsByUnitId(String toString, ApiResultCallback apiResultCallback) {
        // TextUtils.isEmpty is true for both null and "", and either reports a failure message
        // instead of touching the DAO.
        if (TextUtils.isEmpty(toString)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to delete campaign, unitId is empty!");
            apiResultCallback.onFailure("Failed to delete campaign, unitId is empty!");
            return;
        }
        try {
            // On success nothing is reported back; only exceptions reach the callback.
            CampaignStore.INSTANCE.getCampaignDao()
                    .deleteInvalidCampaigns(toString);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to delete campaign", e);
            apiResultCallback.onFailure(e);
        }
    }

    public static void deleteCampaign(AdResponse AdResponse, ApiResultCallback apiResultCallback) {
        // A null response is reported as failure, but an empty id further down returns silently.
        if (AdResponse == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to delete campaign, adResponse is null!");
            apiResultCallback.onFailure("Failed to delete campaign, adResponse is null!");
            return;
        }
        try {
            String campaignId = AdResponse.getId();
            CampaignDao campaignDao = CampaignStore.INSTANCE.getCampaignDao();
            // The DAO is fetched before this check, so a failure to obtain it goes to the outer
            // catch even when the id is empty.
            if (TextUtils.isEmpty(campaignId)) {
                return;
            }
            // SQL errors are logged and reported to the callback
            try {
                // A ClassCastException from this cast is caught by the inner catch, logged and
                // reported.
                SQLiteDatabase db = ((SQLiteOpenHelper) campaignDao.dbHelper).getWritableDatabase();
                // A null or closed database skips the delete with no callback and no log.
                if (!ObjectUtil.isNull(db) && db.isOpen()) {
                    // The id is bound as a parameter, so quotes or other special characters in it
                    // need no escaping.
                    db.execSQL("DELETE FROM zm_campaign WHERE campaign_id = ? ", new Object[]{campaignId});
                }
            } catch (Exception e) {
                // This inner catch handles errors from opening the database or the SQL, and it
                // tolerates a null callback, whereas the outer catch calls the callback unchecked.
                DeveloperLog.LogD("CampaignDao", e.getMessage());
                if (apiResultCallback != null) {
                    apiResultCallback.onFailure(e);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to delete campaign", e);
            apiResultCallback.onFailure(e);
        }
    }

    public static void deleteCampaignsByUnitIdSql(String toString, ApiResultCallback apiResultCallback) {
        try {
            CampaignDao campaignDao = CampaignStore.INSTANCE.getCampaignDao();
            // An empty or null unit id returns without a callback, unlike removeCampaignsByUnitId,
            // which reports a failure for the same input.
            if (TextUtils.isEmpty(toString)) {
                return;
            }
            // SQL errors are logged and reported to the callback
            try {
                // A dbHelper that is not a SQLiteOpenHelper throws ClassCastException, which the
                // inner catch logs and reports.
                SQLiteDatabase db = ((SQLiteOpenHelper) campaignDao.dbHelper).getWritableDatabase();
                if (!ObjectUtil.isNull(db) && db.isOpen()) {
                    // Removes every row for the unit in one statement, and the unit id is bound as
                    // a parameter.
                    db.execSQL("DELETE FROM zm_campaign WHERE unit_id = ?", new Object[]{toString});
                }
            } catch (Exception e) {
                DeveloperLog.LogD("CampaignDao", e.getMessage());
                if (apiResultCallback != null) {
                    apiResultCallback.onFailure(e);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to delete campaign", e);
            apiResultCallback.onFailure(e);
        }
    }

    public final void markCampaignUpdated(AdResponse AdResponse, ApiResultCallback apiResultCallback) {
        try {
            // The status written is always 1. A null AdResponse throws NullPointerException here,
            // which is caught and passed to onFailure, and success calls no callback.
            CampaignStore.INSTANCE.getCampaignDao()
                    .updateCampaignStatus(1, AdResponse.getId());
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to update campaign", e);
            apiResultCallback.onFailure(e);
        }
    }
}
