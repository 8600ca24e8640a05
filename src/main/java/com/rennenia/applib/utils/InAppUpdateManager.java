/*
 * Wraps the Play in-app update API in a lazily created singleton and supports immediate updates
 * only. checkForUpdate must run first: it creates the AppUpdateManager, fetches update info and
 * reports through UpdateResultListener whether an immediate update is available, recording the
 * answer in updateInProgress. update reuses that manager to fetch fresh info and, if an immediate
 * update is still allowed, launches the update flow with updateRequestCode. Before any check,
 * update does nothing and calls no callback. All results arrive asynchronously through the task
 * listeners.
 */
package com.rennenia.applib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class InAppUpdateManager {
    private static InAppUpdateManager instance;
    /**
     * True only after the latest check found an available update that may run immediately; a
     * failed or negative check sets it to false.
     */
    private boolean updateInProgress;
    private AppUpdateManager appUpdateManager;
    private final String tag = "InAppUpdate";
    /**
     * The request code startUpdate passes; match the activity result against it.
     */
    public final int updateRequestCode = 900;

    private InAppUpdateManager() {
        updateInProgress = false;
    }

    public static InAppUpdateManager getInstance() {
        if (instance == null) {
            instance = new InAppUpdateManager();
        }
        return instance;
    }

    private void onCheckFailed(UpdateResultListener listener, Exception e) {
        updateInProgress = false;
        if (listener != null) {
            // -1 serves as the version code whenever no update is reported.
            listener.onResult(false, -1);
        }
        Log.i("AppUpdateLog", "onFailure: " + e.getMessage());
    }

    private void onCheckResult(UpdateResultListener listener, AppUpdateInfo updateInfo) {
        // An update that only allows a flexible install counts as no update here.
        if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            updateInProgress = true;
            if (listener != null) {
                listener.onResult(true, updateInfo.availableVersionCode());
            }
        } else {
            updateInProgress = false;
            if (listener != null) {
                listener.onResult(false, -1);
            }
        }
    }

    private static void notifyFailure(UpdateCallback callback, Exception e) {
        if (callback != null) {
            callback.onError(e.getMessage());
        }
        Log.i("AppUpdateLog", "onFailure: " + e.getMessage());
    }

    private void startUpdate(Activity activity, UpdateCallback callback, AppUpdateInfo updateInfo) {
        if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                // The activity gets the flow's outcome in onActivityResult under
                // updateRequestCode. onSuccess below means only that the flow was launched, not
                // that the update was installed.
                appUpdateManager.startUpdateFlowForResult(updateInfo, activity, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(), updateRequestCode);
                if (callback != null) {
                    callback.onSuccess();
                }
                return;
            } catch (IntentSender.SendIntentException e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                return;
            }
        }
        // Reached when the fresh info no longer shows an immediate update as available.
        if (callback != null) {
            callback.onError("Update not available");
        }
    }

    public void checkForUpdate(Context context, final UpdateResultListener updateResultListener) {
        // Every check replaces the manager, and update always uses the one created last.
        appUpdateManager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnFailureListener(exception -> onCheckFailed(updateResultListener, exception));
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> onCheckResult(updateResultListener, appUpdateInfo));
    }

    public boolean isUpdateInProgress() {
        return updateInProgress;
    }

    public void update(Activity activity, UpdateCallback callback) {
        // Without a prior checkForUpdate the manager is null, so nothing happens and no callback
        // runs.
        if (appUpdateManager != null) {
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            appUpdateInfoTask.addOnFailureListener(exception -> notifyFailure(callback, exception));
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> startUpdate(activity, callback, appUpdateInfo));
        }
    }

    public interface UpdateCallback {
        void onSuccess();

        void onError(String message);
    }

    public interface UpdateResultListener {
        void onResult(boolean available, int versionCode);
    }
}
