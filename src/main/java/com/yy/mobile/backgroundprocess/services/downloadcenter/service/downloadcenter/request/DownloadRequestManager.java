/*
 * Schedules file downloads: tasks wait in a priority-sorted list, up to six at a time run as HTTP
 * requests, and each finished file is checked, optionally unzipped and reported through
 * IDownloadListener. A task moves between three collections: the waiting list, the submitted map
 * (task to live request) and the retry list. findTask searches all three, so a task already known
 * is not submitted again. Request callbacks are moved to the main thread and matched back to their
 * task by request identity, so callbacks for a task already removed are dropped. Failures go to
 * RetryManager, which records an error history on the task, gathers file and network details off
 * the main thread, then either reports the error or re-queues the task after a backoff. A
 * connectivity receiver, registered on the first submit, holds scheduling until the network has
 * been quiet for five seconds.
 */
package com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.Nullable;

import com.yy.base.env.RuntimeContext;
import com.yy.base.featurelog.FeatureLog;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.FP;
import com.yy.base.utils.MD5Utils;
import com.yy.base.utils.SHAUtils;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.network.NetworkUtils;
import com.yy.mobile.backgroundprocess.services.downloadcenter.base.DownloadTask;
import com.yy.mobile.backgroundprocess.services.downloadcenter.base.DownloadUtil;
import com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.error.EmptyFileError;
import com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.error.EtagError;
import com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.error.ShaCheckError;
import com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.error.UnzipError;
import com.yy.mobile.http.CancelListener;
import com.yy.mobile.http.ProgressInfo;
import com.yy.mobile.http.ProgressListener;
import com.yy.mobile.http.RequestError;
import com.yy.mobile.http.RequestManager;
import com.yy.mobile.http.ResponseErrorListener;
import com.yy.mobile.http.ResponseListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Implements IRequestStartedListener so each request's start event reaches onStarted, which
 * resolves the task and forwards it as IDownloadListener.onStarted.
 */
public class DownloadRequestManager implements IRequestStartedListener {
    private static final String TAG = "DownloadRequestManager";

    /**
     * Receives every task-level event; each call site checks it for null, so a null listener
     * silences events without other effect.
     */
    private IDownloadListener mListener;
    /**
     * Tasks currently downloading.
     */
    private final HashMap<DownloadTask, DownloadRequest> mSubmitedTasks = new HashMap<DownloadTask, DownloadRequest>();
    /** Tasks waiting to be started. */
    private final ArrayList<WaitingTask> mWaitingTasks = new ArrayList<WaitingTask>();
    /** task to retry. */
    private final ArrayList<DownloadTask> mRetryTasks = new ArrayList<DownloadTask>();

    /**
     * Holds the failure handling; its methods read and change the three collections and call back
     * into excuteNextDownloadTasks.
     */
    private RetryManager mRetryManager;

    /**
     * Refreshed by updateNetWorkInfo from the constructor, the receiver setup, the delayed network
     * check and every download error; excuteNextDownloadTasks starts nothing while it is false.
     */
    private boolean mIsNetConnected = false;
    /**
     * Raw type code from NetworkUtils; excuteNextDownloadTasks accepts codes 1, 4 and 5 for tasks
     * whose tgabove is 1, and addErrorInfo records it as net.
     */
    private int mNetWorkType;
    /**
     * Created once and reused so onNetConnectChanged can remove the pending check before posting
     * it again.
     */
    private Runnable mCheckNetRunnable;
    /**
     * True from a connectivity broadcast until the delayed check runs; while set, no waiting task
     * starts and generic errors retry the same request after the backoff.
     */
    private boolean mCheckingNet;
    /**
     * Non-null once registered; registerNetWorkReceiver checks it so the receiver is registered
     * only once.
     */
    private BroadcastReceiver mNetWorkBroadcastReceiver;

    /**
     * Orders the waiting list so higher priority comes first and, within one priority, smaller
     * ctime first; a null entry sorts ahead. Example: priorities 3 and 1 give 1 - 3 = -2, so the
     * priority-3 task leads; equal priorities with ctimes 100 and 250 give -1, so the ctime-100
     * task leads.
     */
    private static final Comparator<WaitingTask> WAIT_TASK_COMPARATOR = new Comparator<WaitingTask>() {
        @Override
        public int compare(WaitingTask o1, WaitingTask o2) {
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }

            if (o1.getPriority() == o2.getPriority()) {
                // The long difference is reduced to its sign instead of being cast to int, which
                // could overflow and flip the order.
                long dif = o1.getCreateTime() - o2.getCreateTime();
                return dif == 0 ? 0 : (dif > 0 ? 1 : -1);
            } else {
                return o2.getPriority() - o1.getPriority();
            }
        }
    };

    /** A task waiting to be started, with the request to reuse if any. */
    private static class WaitingTask {
        public DownloadTask task;
        /**
         * Request to resume with; null makes startDownload build a new one through
         * DownloadRequestBuilder.
         */
        public DownloadRequest request;

        WaitingTask(DownloadTask t, DownloadRequest r) {
            task = t;
            request = r;
        }

        /**
         * A missing task counts as priority 0 and ctime 0.
         */
        public int getPriority() {
            if (task != null) {
                return task.getInt("priority");
            }

            return 0;
        }

        public long getCreateTime() {
            if (task != null) {
                return task.getLong("ctime");
            }

            return 0;
        }

        /**
         * Static forms of the getters, used by getLowPriorityTasks on tasks that are not wrapped
         * in a WaitingTask.
         */
        public static int getPriority(DownloadTask task) {
            if (task != null) {
                return task.getInt("priority");
            }

            return 0;
        }

        public static long getCreateTime(DownloadTask task) {
            if (task != null) {
                return task.getLong("ctime");
            }

            return 0;
        }
    };

    /** download result callback. */
    public static interface IDownloadListener {
        /**
         * onStarted.
         * @param task DownloadTask
         */
        void onStarted(DownloadTask task);

        /**
         * downloadSuccess.
         * @param task DownloadTask
         */
        void onSuccess(DownloadTask task);

        /**
         * onError.
         * @param task DownloadTask
         * @param error Exception
         */
        void onError(DownloadTask task, Exception error);

        /**
         * download progress.
         * @param task DownloadTask
         * @param progressInfo ProgressInfo
         */
        void onProgress(DownloadTask task, ProgressInfo progressInfo);

        /**
         * download paused.
         * @param task DownloadTask
         */
        void onPaused(DownloadTask task);

        /**
         * task is about to be retried.
         * @param task task
         * @param isDeleteDownloadFile whether the downloaded file was deleted
         */
        void onRetry(DownloadTask task, boolean isDeleteDownloadFile);
    }


    /**
     * Constructor.
     * @param listener download result callback.
     */
    public DownloadRequestManager(IDownloadListener listener) {
        mListener = listener;
        mRetryManager = new RetryManager();
        // Reads the network state once here so tasks submitted before any connectivity broadcast
        // can start.
        updateNetWorkInfo();
    }

    /**
     * Used by each request callback to decide whether to run inline or post to the main thread.
     */
    public static boolean isInMainThread() {
        return YYTaskExecutor.isMainThread();
    }

    private void updateNetWorkInfo() {
        mIsNetConnected = NetworkUtils.isNetworkAvailable(RuntimeContext.sApplicationContext);
        mNetWorkType = NetworkUtils.getNetworkType(RuntimeContext.sApplicationContext);
    }

    /**
     * is there a task downloading.
     * @return is there a task downloading
     */
    public boolean isTaskDownloading() {
        // Counts only submitted tasks; waiting tasks and tasks pending retry are not counted.
        return !mSubmitedTasks.isEmpty();
    }

    /**
     * submit download task.
     * @param task DownloadTask
     * @return is submitSuccess.
     */
    public boolean submitTask(DownloadTask task) {
        // Returns false for null or for a task already known; the submitted map and retry list
        // match by the task's equals and hashCode, the waiting list by reference.
        if (task == null) {
            return false;
        }

        boolean result = findTask(task);

        String url = task.getString("url");

        if (result) {
            MLog.info(TAG, "submitTask has existed %s ", url);
            return false;
        }

        // Appended at the end; the sort inside addToWaitingList then places it by priority and
        // ctime, and it may stop lower-priority running tasks of the same dgroup.
        addToWaitingList(task, null, mWaitingTasks.size());

        if (RuntimeContext.sIsDebuggable) {
            MLog.info(TAG, "submitTask add wo waiting list size %d %s ", mWaitingTasks.size(), url);
        }

        // Starts tasks at once if the network is up and slots are free; otherwise the task waits
        // for a later trigger such as a finished download or a network change.
        excuteNextDownloadTasks();

        // register net receiver.
        registerNetWorkReceiver();

        return true;
    }

    /**
     * modify downloading task.
     * @param oldTask old task
     * @param newTask new task
     */
    public void updateTask(DownloadTask oldTask, DownloadTask newTask) {
        // Only a waiting or submitted copy is updated; a task pending retry is left unchanged. A
        // waiting task is re-queued under newTask, so later lookups must use the new object.
        if (oldTask == null || newTask == null) {
            return;
        }

        WaitingTask waitingTask = removeWaitingTask(oldTask);

        String speedLimitStr = newTask.getExtendString("speedlimit");

        String progressIntervalStr = newTask.getExtendString("progressinterval");

        // A missing or unparsable value becomes -1, which is handed to the request as is.
        long speedLimit = StringUtils.parseLong(speedLimitStr, -1);

        long progressInterval = StringUtils.parseLong(progressIntervalStr, -1);

        if (waitingTask != null) {

            if (waitingTask.request != null) {
                waitingTask.request.setTaskSpeedLimitPerMicsecondValue(speedLimit);

                waitingTask.request.setProgressInterval(progressInterval);
            }

            // Re-added with the old request so its state is kept; priority and ctime now come from
            // newTask.
            addToWaitingList(newTask, waitingTask.request, mWaitingTasks.size());
        }

        // Runs even for a waiting task; the map then has no entry for oldTask and nothing changes.
        updateSubmittedRequest(oldTask, speedLimit, progressInterval);
    }


    private void updateSubmittedRequest(DownloadTask oldTask, long speedLimit, long progressInterval) {
        if (FP.empty(mSubmitedTasks)) {
            return;
        }
        DownloadRequest request = null;
        // The submitted map stays keyed by oldTask; only the live request's speed limit and
        // progress interval change.
        if ((request = mSubmitedTasks.get(oldTask)) != null) {

            // The speed limit is set only when it differs, while the progress interval is always
            // written.
            if (request.getSpeedLimitValuePerMicSecond() != speedLimit) {
                request.setTaskSpeedLimitPerMicsecondValue(speedLimit);
            }

            request.setProgressInterval(progressInterval);
        }
    }

    /**
     * Clears the task from all three collections without cancelling its request or notifying
     * anyone, so callers do that themselves.
     */
    private void removeTaskFromLists(DownloadTask task) {
        if (task == null) {
            return;
        }

        mSubmitedTasks.remove(task);

        removeWaitingTask(task);

        mRetryTasks.remove(task);
    }

    /**
     * delete task.
     * @param task DownloadTask
     */
    public void deleteTask(DownloadTask task) {
        // The request is looked up first because onCancel finds the task through mSubmitedTasks,
        // so it must run before removeTaskFromLists. Only a submitted task gets onPaused; a
        // waiting or retrying one is removed silently.
        DownloadRequest request = null;
        if (mSubmitedTasks.containsKey(task)) {
            request = mSubmitedTasks.get(task);
        }
        if (RuntimeContext.sIsDebuggable) {
            MLog.info(TAG, "deleteTask : %s", request != null ? request.getUrl() : "");
        }
        // tell the listener the task is paused.
        onCancel(request);

        // remove from all lists
        removeTaskFromLists(task);

        // cancel network request.
        if (request != null) {
            // Cancelled after the lists are cleared, so a cancel callback it triggers finds no
            // task and no second pause is reported.
            request.cancel();
        }

        // Fills the freed slot from the waiting list.
        excuteNextDownloadTasks();
    }

    /**
     * Whether the task is downloading, waiting or pending retry.
     * @return contain
     */
    public boolean containTask(DownloadTask originTask) {
        return originTask == null ? false : findTask(originTask);
    }

    /**
     * Reverse lookup by identity of the request value, linear in the number of submitted tasks. It
     * returns null once the task has left the map, which is how each callback ignores requests
     * that were cancelled, replaced or already handled.
     */
    private DownloadTask getTaskFromSubmitedTasks(DownloadRequest request) {
        if (request == null) {
            return null;
        }
        DownloadTask task = null;

        Set<DownloadTask> tasks = mSubmitedTasks.keySet();
        if (tasks.size() > 0) {
            for (DownloadTask item: tasks) {
                if (request == mSubmitedTasks.get(item)) {
                    task = item;
                    break;
                }
            }
        }

        return task;
    }

    /** Removes the task from the waiting list. */
    private WaitingTask removeWaitingTask (DownloadTask task) {
        // Matches by reference, not equals; returns the removed entry so updateTask can reuse its
        // request, or null if the task was not waiting.
        if (task != null) {
            Iterator<WaitingTask> it = mWaitingTasks.iterator();
            while (it.hasNext()) {
                WaitingTask waitingTask = it.next();
                if (task == waitingTask.task) {
                    // Returning right after removing through the list keeps the iterator from
                    // being advanced over a changed list.
                    mWaitingTasks.remove(waitingTask);
                    return waitingTask;
                }
            }
        }

        return null;
    }

    /**
     * Get low priority task。
     * @param task task
     * @return low priority task。
     */
    private ArrayList<DownloadTask> getLowPriorityTasks(DownloadTask task) {
        // Collects running tasks in the same dgroup whose priority is strictly lower than task's;
        // returns null when nothing runs and an empty list when none match. Example: a priority-5
        // task in dgroup 2 picks running dgroup-2 tasks of priority 0 to 4 but not another of
        // priority 5.
        if (mSubmitedTasks.size() <= 0) {
            return null;
        }

        ArrayList<DownloadTask> tasks = new ArrayList<>(5);

        Set<DownloadTask> keys = mSubmitedTasks.keySet();
        for (DownloadTask item : keys) {
            if (item.getInt("dgroup") == task.getInt("dgroup")
                    && WaitingTask.getPriority(task) > WaitingTask.getPriority(item)) {
                tasks.add(item);
            }
        }

        return tasks;
    }

    /**
     * Adds the task to the waiting list. <br/>
     * Running tasks of the same group with lower priority are stopped and queued again.
     * @param task DownloadTask
     * @param request DownloadRequest
     * @param index add index
     */
    private void addToWaitingList(DownloadTask task, DownloadRequest request, int index) {
        if (task != null) {
            WaitingTask waitingTask = new WaitingTask(task, request);
            // An out-of-range index appends; callers pass the current size to append, or 0.
            if (index < 0 || index > mWaitingTasks.size()) {
                mWaitingTasks.add(waitingTask);
            } else {
                mWaitingTasks.add(index, waitingTask);
            }

            // stop running lower priority tasks and put them back into the waiting list.
            ArrayList<DownloadTask> lowPriorityTasks = getLowPriorityTasks(task);
            // Each deleteTask below reports onPaused, cancels the request and calls
            // excuteNextDownloadTasks, which can already start the new higher-priority task in the
            // freed slot.
            if (lowPriorityTasks != null && lowPriorityTasks.size() > 0) {
                if (RuntimeContext.sIsDebuggable) {
                    MLog.info(TAG, "start delete lowPriorityTasks %d", lowPriorityTasks.size());
                }
                // delete all first, then re-add, so none is added twice.
                for (DownloadTask item: lowPriorityTasks) {

                    deleteTask(item);
                    if (RuntimeContext.sIsDebuggable) {
                        MLog.info(TAG, "start delete lowPriorityTask %s", item.getString("url"));
                    }
                }
                for (DownloadTask item: lowPriorityTasks) {

                    // Re-queued with a null request, so a fresh request is built when each starts
                    // again.
                    mWaitingTasks.add(new WaitingTask(item, null));
                }
            }

            // Sorting after every insert keeps the list ordered for excuteNextDownloadTasks, which
            // scans from the front; Collections.sort is stable, so entries with equal keys keep
            // their insertion order.
            Collections.sort(mWaitingTasks, WAIT_TASK_COMPARATOR);
        }
    }

    private void addRetryTask(DownloadTask task) {
        // No duplicates; membership uses the task's equals.
        if (task != null && !mRetryTasks.contains(task)) {
            mRetryTasks.add(task);
        }
    }

    /**
     * Checks the submitted map, then the waiting list, then the retry list, stopping at the first
     * hit.
     */
    private boolean findTask(DownloadTask task) {
        if (mSubmitedTasks.containsKey(task)) {
            return true;
        }
        boolean result = false;

        for (WaitingTask waitingTask : mWaitingTasks) {
            if (task == waitingTask.task) {
                result = true;
                break;
            }
        }

        if (!result) {
            result = mRetryTasks.contains(task);
        }

        return result;
    }

    /**
     * get DNS IP。
     * @param host host
     * @return IP。
     */
    private ArrayList<String> getHostAddressesFromSystem(String host) {
        // Resolves all addresses through the system resolver; an unknown host is logged and yields
        // an empty list, and blank address strings are skipped.
        ArrayList<String> hostAddressedFromDns = new ArrayList<String>();
        InetAddress[] result = null;
        try {
            result = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            Log.e("DownloadRequest", " error ignore: " + e.getMessage());
        }
        if (result != null && result.length > 0) {
            String hostAddress = null;
            for (InetAddress item : result) {
                if (item != null) {
                    hostAddress = item.getHostAddress();
                }
                if (!StringUtils.isEmpty(hostAddress)) {
                    hostAddressedFromDns.add(hostAddress);
                }
            }
        }

        return hostAddressedFromDns;
    }

    @Nullable
    private DownloadRequest createRequest(DownloadTask task) {
        // The builder may return null; useRetry then schedules nothing.
        return DownloadRequestBuilder.createRequest(task);
    }

    /** download task. */
    private void startDownload(DownloadTask task, DownloadRequest existedRequest) {
        if (task == null) {
            return;
        }

        // add downloading list.
        mSubmitedTasks.put(task, existedRequest);

        // The task is put in the map before its request exists so the slot is taken at once;
        // isOver skips null values, and the entry is replaced or removed right below.
        if (existedRequest == null) {
            // create download request.

            DownloadRequest request = DownloadRequestBuilder.createRequest(task);
            if (request != null) {
                mSubmitedTasks.put(task, request);
                startDownload(request);
            } else {
                // A task whose request cannot be built leaves the map and is not re-queued.
                mSubmitedTasks.remove(task);
            }
        } else {
            startDownload(existedRequest);
        }
    }

    /**
     * Wires every callback of the request back into the manager, then hands it to the shared
     * RequestManager; the listeners are set before submission.
     */
    private void startDownload(DownloadRequest request) {
        if (request == null) {
            return;
        }

        if (RuntimeContext.sIsDebuggable) {
            MLog.info(TAG, "startDownload:%s",  request.getUrl());
        }

        // set download request listeners.
        request.setSuccessListener(new ResponseListener() {

            @Override
            public void onResponse(final Object response) {
                if (RuntimeContext.sIsDebuggable) {
                    MLog.info(TAG, "startDownload success! %s", request.getUrl());
                }
                // Posting to the main thread keeps changes to the plain, unsynchronized
                // collections on one thread.
                if (isInMainThread()) {
                    onSuccessResponse(request, response);
                } else {
                    YYTaskExecutor.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onSuccessResponse(request, response);
                        }
                    });
                }
            }
        });

        request.setErrorListener(new ResponseErrorListener() {
            @Override
            public void onErrorResponse(final RequestError error) {
                MLog.info(TAG, "startDownload url %s, error:%s ",
                        request.getUrl(), error != null? error.toString(): "");
                if (isInMainThread()) {
                    DownloadRequestManager.this.onErrorResponse(request, error);
                } else {
                    YYTaskExecutor.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadRequestManager.this.onErrorResponse(request, error);
                        }
                    });
                }
            }
        });

        request.setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(final ProgressInfo progressInfo) {
                if (isInMainThread()) {
                    DownloadRequestManager.this.onProgress(request, progressInfo);
                } else {
                    YYTaskExecutor.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadRequestManager.this.onProgress(request, progressInfo);
                        }
                    });
                }
            }
        });
        request.setCancelListener(new CancelListener() {
            @Override
            public void onCancel() {
                if (isInMainThread()) {
                    DownloadRequestManager.this.onCancel(request);
                } else {
                    YYTaskExecutor.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadRequestManager.this.onCancel(request);
                        }
                    });
                }
            }
        });

        // The manager itself receives the start event; see onStarted.
        request.setStartedListener(this);

        // submit request to http request manager.
        RequestManager.instance().submitRequest(request);
    }

    /** Starts waiting tasks while the network and the slot limits allow. */
    private void excuteNextDownloadTasks() {
        // No network or a pending connectivity check blocks scheduling; the delayed check in
        // onNetConnectChanged calls this again.
        if (!mIsNetConnected || mCheckingNet) {
            MLog.info(TAG, "excuteNextDownloadTasks no network return!");
            return;
        }
        // at most 6 downloads run at once.
        int sizeToSubmit = 6 - mSubmitedTasks.size();

        // Example: with 4 submitted and 3 waiting, sizeToSubmit is 2, so at most two start in this
        // pass.
        if (sizeToSubmit <= 0 || mWaitingTasks.size() <= 0) {
            MLog.info(TAG, "excuteNextDownloadTasks  mWaitingTasks 0 return!");
            return;
        }

        boolean isWiFiOr3G = false;
        // Codes 1, 4 and 5 are treated alike here; under any other code only tasks without tgabove
        // set to 1 may start.
        if (mNetWorkType == 1
                || mNetWorkType == 4) {
            isWiFiOr3G = true;
        } else if (mNetWorkType == 5) {
            isWiFiOr3G = true;
        }
        if (RuntimeContext.sIsDebuggable) {
            MLog.info(TAG, "excuteNextDownloadTasks  above3g %d", isWiFiOr3G ? 1: 0);
        }

        WaitingTask waitingTask = null;
        DownloadTask task = null;
        DownloadRequest request = null;

        boolean taskCanDoFlag = false;
        // the index only moves on for entries that stay in the list.
        for (int i = 0; i < mWaitingTasks.size(); ) {
            // The index only advances on skipped entries, because removing the entry at i moves
            // the next one into slot i.
            waitingTask = mWaitingTasks.get(i);
            taskCanDoFlag = false;
            if (waitingTask != null) {
                task = waitingTask.task;
                request = waitingTask.request;
            }
            if (task == null) {
                i++;
                continue;
            }
            // A tgabove task on a slower network is skipped, not dropped, and stays waiting.
            if (task.getInt("tgabove") == 1) {
                // task requires a fast network.
                if (isWiFiOr3G) {
                    taskCanDoFlag = true;
                }
            } else {
                // no network type limit.
                taskCanDoFlag = true;
            }

            // skip when the group's concurrency limit is reached.
            if (taskCanDoFlag) {
                // isOver reads mSubmitedTasks, which already includes tasks started earlier in
                // this pass, so group limits hold within one pass.
                taskCanDoFlag = !isOver(task);
            }

            if (!taskCanDoFlag) {
                i++;
                continue;
            }

            // Removed before starting so the entry cannot be picked twice.
            mWaitingTasks.remove(waitingTask);

            if (RuntimeContext.sIsDebuggable) {
                MLog.info(TAG, "excuteNextDownloadTasks  start %s", task.getString("url"));
            }

            startDownload(task, request);

            // Stops once the free slots computed above are used; tasks skipped for network type or
            // group limit use no slot.
            if (--sizeToSubmit <= 0) {
                break;
            }
        }
    }

    /**
     * Whether the upper limit of download has been reached。
     * @param taskToStart task to start download。
     * @return Whether the upper limit of download has been reached。
     */
    private boolean isOver(DownloadTask taskToStart) {

        // With nothing running, any task may start whatever its maxconcurrency. Otherwise a
        // maxconcurrency that parses to zero or less blocks the task.
        if (taskToStart == null || mSubmitedTasks.size() <= 0) {
            return false;
        }

        // The group is compared as text against each running request's threshold type.
        String type = String.valueOf(taskToStart.getInt("dgroup"));

        int maxNum = StringUtils.parseInt(taskToStart.getExtendString("maxconcurrency"));

        if (maxNum <= 0) {
            return true;
        }

        Set<DownloadTask> keys = mSubmitedTasks.keySet();

        DownloadRequest item = null;
        for (DownloadTask task: keys) {
            item = mSubmitedTasks.get(task);
            if (item == null) {
                continue;
            }
            // Example: maxconcurrency 2 and two running requests of the group count maxNum down to
            // 0, so the task must wait; with one running it ends at 1 and may start.
            if (StringUtils.equal(item.getThresholdType(), type)) {
                if (--maxNum <= 0) {
                    break;
                }
            }
        }

        return maxNum <= 0;
    }

    /**
     * Progress is dropped once the request no longer maps to a task.
     */
    private void onProgress(DownloadRequest request, ProgressInfo progressInfo){
        DownloadTask task = getTaskFromSubmitedTasks(request);
        if (task == null) {
            return;
        }
        if (mListener != null) {
            mListener.onProgress(task, progressInfo);
        }
    }

    /**
     * Reports a pause only while the request's task is still submitted.
     */
    private void onCancel(DownloadRequest request) {
        DownloadTask task = getTaskFromSubmitedTasks(request);
        if (task == null) {
            return;
        }
        if (mListener != null) {
            mListener.onPaused(task);
        }
    }

    /**
     * Local file the task downloads to, from DownloadUtil; it may be null, which several callers
     * check.
     */
    private File getTaskFile(DownloadTask task) {
        return DownloadUtil.getTaskFile(task);
    }

    /**
     * Failure handling, entered through onDownloadErrorResponse: it moves the task from
     * mSubmitedTasks to mRetryTasks, records error details, runs extra checks off the main thread,
     * then handleError picks one outcome, either reporting through notifyError or re-queuing
     * through retryTask, usually after a delay. A task removed by deleteTask while waiting is gone
     * from mRetryTasks, which turns any pending retry into a no-op.
     */
    private class RetryManager {
        /**
         * print error.
         * @param task DownloadTask
         * @param request DownloadRequest
         * @param error Exception
         */
        private void printErrorInfo(DownloadTask task, DownloadRequest request, Exception error) {
            // Logs the error with the file's size and write and directory state, or the missing
            // parent directory when the file does not exist; nothing is logged for a null error or
            // file.
            File taskFile = getTaskFile(task);
            if (error == null || taskFile == null) {
                return;
            }
            StringBuilder errorInfo = new StringBuilder();
            errorInfo.append("[download] url:").append(task.getString("url"))
                    .append(" error:").append(error.toString()).append(" context info:");
            errorInfo.append("[");
            if (taskFile.exists()) {
                errorInfo.append(" filesize:").append(taskFile.length());
                if (!taskFile.canWrite()) {
                    errorInfo.append(" file can not write");
                }
                if (taskFile.isDirectory()) {
                    errorInfo.append(" file is dir");
                }
            } else {
                File parent = taskFile.getParentFile();
                if (parent == null || !parent.exists() || !parent.isDirectory()) {
                    errorInfo.append(" parent dir:" + (parent != null ? parent.getPath() : ""));
                    errorInfo.append(" not Existed");
                }
            }
            errorInfo.append("]");
            MLog.error(TAG, errorInfo.toString());
        }

        /**
         * notify outside download error.
         * @param task DownloadTask
         * @param error Exception
         * @param request DownloadRequest
         */
        private void notifyError(final DownloadRequest request, final DownloadTask task, final Exception error) {
            if (task == null) {
                return;
            }
            // Deletion moves off the main thread when called from it, so the file may still be in
            // place when onError runs; the lists are cleared and the next tasks started before the
            // listener is called.
            if (YYTaskExecutor.isMainThread()) {
                YYTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        deleteDownloadFile(request, task);
                    }
                });
            } else {
                deleteDownloadFile(request, task);
            }

            removeTaskFromLists(task);

            excuteNextDownloadTasks();

            if (mListener != null) {
                mListener.onError(task, error);
            }
        }

        /**
         * delete downloaded file.
         * @param task DownloadTask
         * @param request DownloadRequest
         */
        private void deleteDownloadFile(DownloadRequest request, DownloadTask task) {
            // Removes both the final file and the request's temp file.
            File taskFile = getTaskFile(task);
            if (taskFile != null && taskFile.exists()) {
                taskFile.delete();
            }
            if (request != null) {
                request.deleteTempFile();
            }
        }

        /**
         * Moves the task from the retry list to the head of the waiting list.
         * @param task DownloadTask
         * @param isNeedDeleteFile whether the downloaded file was deleted.
         */
        private void retryTask(DownloadTask task, DownloadRequest request, boolean isNeedDeleteFile) {
            // Does nothing once the task has left mRetryTasks, as after deleteTask, notifyError or
            // an earlier retry of the same task.
            if (task == null) {
                return;
            }
            // task has been deleted.
            if (!mRetryTasks.contains(task)) {
                return;
            }
            mRetryTasks.remove(task);
            // onRetry is reported before the task re-enters the waiting list at index 0, where the
            // sort in addToWaitingList then places it by priority and ctime.
            if (mListener != null) {
                mListener.onRetry(task, isNeedDeleteFile);
            }

            // add to download list.
            addToWaitingList(task, request, 0);

            // Starts it at once if a slot is free.
            excuteNextDownloadTasks();
        }

        /**
         * retry after some time.
         * @param task DownloadTask
         * @param isNeedDeleteFile whether the downloaded file was deleted
         * @param delayTime delay time
         */
        private void retryTask(final DownloadTask task, final DownloadRequest request, final boolean isNeedDeleteFile, long delayTime) {
            // A delay of zero or less retries now; that call removes the task from mRetryTasks, so
            // the check below returns without posting.
            if (delayTime <= 0) {
                retryTask(task, request, isNeedDeleteFile);
            }
            // task has been deleted or already retried.
            if (!mRetryTasks.contains(task)) {
                return;
            }

            Runnable delayRetryRunnable = new Runnable() {
                @Override
                public void run() {
                    retryTask(task, request, isNeedDeleteFile);
                }
            };

            // During the delay the task stays in mRetryTasks, so containTask and submitTask still
            // see it and deleteTask cancels the retry by removing it.
            YYTaskExecutor.postToMainThread(delayRetryRunnable, delayTime);

            // Runs at once because the failed task has already freed its slot in mSubmitedTasks.
            excuteNextDownloadTasks();
        }

        /**
         * add download error message to DownloadTask of extended information.
         * @param task DownloadTask
         * @param error Exception
         * @param request DownloadRequest
         * @return error info.
         */
        private HashMap<String, String> addErrorInfo(DownloadTask task, DownloadRequest request, Exception error) {
            // Appends one entry to a history kept in the task's process-local info under
            // errorinfo, at most five entries with the oldest dropped first; handleError and its
            // helpers read the last entries to spot repeated errors. Returns the new entry, which
            // onDownloadErrorResponse fills further with fhead, ftail, wnet and pnet.
            if (task == null || request == null) {
                return null;
            }
            int errorInfoMaxNum = 5;
            HashMap<String, String> errorInfo = new HashMap<String, String>();
            ArrayList<HashMap<String, String>> errorInfoList = null;

            Object tempErrorInfoObject = task.getProcessLocalInfo().get("errorinfo");
            if (tempErrorInfoObject instanceof ArrayList) {
                errorInfoList = (ArrayList<HashMap<String, String>>) tempErrorInfoObject;
                // Example: with five entries stored, the oldest is removed before this one is
                // added, so the list stays at five.
                if (errorInfoList.size() == errorInfoMaxNum) {
                    errorInfoList.remove(0);
                }
            } else {
                errorInfoList = new ArrayList<HashMap<String, String>>(errorInfoMaxNum);
                task.getProcessLocalInfo().put("errorinfo", errorInfoList);
            }

            if (error != null) {
                // put to extend information, not exceeding max length.
                if (error.toString().length() > 250) {
                    // Example: a 300-character error text keeps its first 250 characters.
                    errorInfo.put("exc", error.toString().substring(0, 250));
                } else {
                    errorInfo.put("exc", error.toString());
                }
            }

            // A no-space entry holds only exc; file, network and HTTP details are skipped.
            if (isNoSpaceError(error)) {
                errorInfoList.add(errorInfo);
                return errorInfo;
            }

            if (error instanceof UnzipError || error instanceof ShaCheckError
                    || isIoError(error)) {
                File taskFile = getTaskFile(task);
                if (taskFile != null && taskFile.exists()) {
                    errorInfo.put("filesize", String.valueOf(taskFile.length()));
                }
            }

            // nodir makes onDownloadErrorResponse try to create the parent directory before
            // handleError runs.
            File taskFile = getTaskFile(task);
            if (taskFile != null) {
                File parent = taskFile.getParentFile();
                if (parent == null || !parent.exists() || !parent.isDirectory()) {
                    errorInfo.put("nodir", "1");
                }
                errorInfo.put("name", taskFile.getName());
            }

            errorInfo.put("useuptime", String.valueOf(request.getExtendParamLong(DownloadRequest.ExtendKey.NETWORK_USE_TIME)));
            errorInfo.put("cthreaduptime", String.valueOf(request.getExtendParamLong(DownloadRequest.ExtendKey.THREAD_USE_TIME)));

            int httpCode = request.getExtendParamInt(DownloadRequest.ExtendKey.RESPONSE_CODE);
            // -1 means no HTTP response code was recorded, so header details are left out.
            if (httpCode != -1) {
                // http response.
                errorInfo.put("httpcode", String.valueOf(httpCode));
                errorInfo.put("etag", String.valueOf(request.getExtendParam(DownloadRequest.ExtendKey.ETAG)));
                errorInfo.put("contentlength", String.valueOf(request.getExtendParam(DownloadRequest.ExtendKey.CONTENT_LENGTH)));
                errorInfo.put("contentlocation", String.valueOf(request.getExtendParam(DownloadRequest.ExtendKey.CONTENT_LOCATION)));
                errorInfo.put("contenttype", String.valueOf(request.getExtendParam(DownloadRequest.ExtendKey.CONTENT_TYPE)));
                errorInfo.put("location", String.valueOf(request.getExtendParam(DownloadRequest.ExtendKey.LOCATION)));

                errorInfo.put("dsize", String.valueOf(request.getExtendParam(DownloadRequest.ExtendKey.RECEIVED_SIZE)));
            }

            if (request.getExtendParam(DownloadRequest.ExtendKey.SPACE_INFO) != null) {
                errorInfo.put("spaceinfo", String.valueOf(request.getExtendParam(DownloadRequest.ExtendKey.SPACE_INFO)));
            }

            int renameError = request.getExtendParamInt(DownloadRequest.ExtendKey.RENAME_ERROR);
            if (renameError == 1) {
                errorInfo.put("renameerror", String.valueOf(renameError));
                errorInfo.put("notempfile", String.valueOf(request.getExtendParamInt(DownloadRequest.ExtendKey.TEMP_FILE_NOT_EXIST)));
                errorInfo.put("tempfilesize", String.valueOf(request.getExtendParamInt(DownloadRequest.ExtendKey.TEMP_FILE_SIZE)));
            }

            errorInfo.put("url", request.getExtendParam(DownloadRequest.ExtendKey.URL));

            // net and netc record the state refreshed by updateNetWorkInfo just before this call.
            errorInfo.put("net", String.valueOf(mNetWorkType));

            errorInfo.put("netc", mIsNetConnected ? "1" : "0");

            errorInfoList.add(errorInfo);

            return errorInfo;
        }

        /**
         * The current error is appended first, so the second-to-last entry is the previous
         * failure. Example: with entries A, B, C and C current, B's exc is returned; with fewer
         * than two entries the result is null.
         */
        private String getPenultimateExceptionInfo(DownloadTask task) {
            ArrayList<HashMap<String, String>> errorInfoList = null;
            Object tempErrorInfoObject = task.getProcessLocalInfo().get("errorinfo");
            if (tempErrorInfoObject instanceof ArrayList) {
                errorInfoList = (ArrayList<HashMap<String, String>>) tempErrorInfoObject;
            }
            if (errorInfoList != null && errorInfoList.size() >= 2) {
                HashMap<String, String> errorInfo = errorInfoList.get(errorInfoList.size() - 2);
                return errorInfo.get("exc");
            }

            return null;
        }

        /**
         * The entry just added for the current error, or null with no history.
         */
        private HashMap<String, String> getLastExceptionInfo(DownloadTask task) {
            ArrayList<HashMap<String, String>> errorInfoList = null;
            Object tempErrorInfoObject = task.getProcessLocalInfo().get("errorinfo");
            if (tempErrorInfoObject instanceof ArrayList) {
                errorInfoList = (ArrayList<HashMap<String, String>>) tempErrorInfoObject;
            }
            if (errorInfoList != null && errorInfoList.size() >= 1) {
                return errorInfoList.get(errorInfoList.size() - 1);
            }

            return null;
        }

        /**
         * Matches EtagError itself or as the direct cause only.
         */
        private boolean isEtagError(Exception error) {
            if (error instanceof EtagError) {
                return true;
            }
            if (error != null && error.getCause() instanceof EtagError) {
                return true;
            }

            return false;
        }

        /**
         * True for an entry that looks like an HTML page served instead of the file: content
         * length recorded, netc 1, wnet not 1, an EtagError or a ServerError with HTTP 400 to 599,
         * and content type text/html with or without parameters. Example: ServerError, httpcode
         * 404 and text/html; charset=utf-8 give true; httpcode 302 gives false.
         */
        private boolean shouldJudgeResponedContent(HashMap<String, String> errorInfo) {
            if (errorInfo == null) {
                return false;
            }
            String contentLength = errorInfo.get("contentlength");

            if (contentLength == null || contentLength.length() <= 0) {
                return false;
            }

            String exception = errorInfo.get("exc");
            if (exception != null && StringUtils.equal("1", errorInfo.get("netc"))
                    && !StringUtils.equal("1", errorInfo.get("wnet"))) {
                String httpCode =  errorInfo.get("httpcode");
                String contentType = errorInfo.get("contenttype");
                boolean judgeContentType = false;
                if (exception.contains("EtagError")) {
                    judgeContentType = true;
                } else if (exception.contains("com.yy.mobile.http.ServerError")) {
                    // An unparsable code stays -1 and fails the range check.
                    int httpCodeInt = -1;
                    try {
                        httpCodeInt = Integer.parseInt(httpCode);
                    } catch (Exception e) {
                        Log.e("DownloadRequest", " error ignore: " + e.getMessage());
                    }
                    if (httpCodeInt >= 400 && httpCodeInt <= 599) {
                        judgeContentType = true;
                    }
                }
                if (judgeContentType) {
                    if (StringUtils.equal("text/html", contentType)) {
                        return true;
                    } else if (contentType != null && contentType.startsWith("text/html;")) {
                            return true;
                        }
                }
            }

            return false;
        }

        /**
         * When the last three history entries all pass shouldJudgeResponedContent, fetches the
         * page at the task URL in the background and stores it as fhead on the latest entry before
         * reporting; otherwise reports at once.
         */
        private void notifyErrorAfterCollectHtmlError(final DownloadRequest request, final DownloadTask task, final Exception error) {
            if (task == null) {
                return;
            }
            boolean needCollectHtml = false;
            HashMap<String, String> lastErrorInfo = null;
            ArrayList<HashMap<String, String>> errorInfoList = null;
            Object tempErrorInfoObject = task.getProcessLocalInfo().get("errorinfo");
            if (tempErrorInfoObject instanceof ArrayList) {
                errorInfoList = (ArrayList<HashMap<String, String>>) tempErrorInfoObject;
            }
            // Fewer than three entries never triggers the fetch.
            if (errorInfoList != null && errorInfoList.size() >= 3) {
                lastErrorInfo = errorInfoList.get(errorInfoList.size() - 1);
                if (shouldJudgeResponedContent(lastErrorInfo)
                        && shouldJudgeResponedContent(errorInfoList.get(errorInfoList.size() - 2))
                        && shouldJudgeResponedContent(errorInfoList.get(errorInfoList.size() - 3))) {
                    needCollectHtml = true;
                }
            }

            if (needCollectHtml) {
                final HashMap<String, String> fLastErrorInfo = lastErrorInfo;
                final String taskUrl = task.getString("url");
                final Object[] htmlResult = new Object[1];
                YYTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        htmlResult[0] = DownloadUtil.getHtmlContent(taskUrl);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (fLastErrorInfo != null) {
                            if (htmlResult[0] instanceof String) {
                                fLastErrorInfo.put("fhead", (String)htmlResult[0]);
                            }
                        }
                        notifyError(request, task, error);
                    }
                });
            } else {
                notifyError(request, task, error);
            }
        }

        /**
         * Runs on the main thread after the background checks. It gives up when mrtimes is zero or
         * less or crtimes has reached it; example: mrtimes 3 and crtimes 3 report the error.
         * Otherwise the error type picks the retry: no space reports, unzip errors re-run the
         * unzip, etag, hash and empty-file errors delete the file first, and other errors retry
         * after the backoff by network state and cause.
         */
        private void handleError(final DownloadTask task, final DownloadRequest request, final Exception error) {
            int retryTimes = task.getInt("mrtimes");
            int curRetryTimes = task.getInt("crtimes");
            if (retryTimes <= 0 || retryTimes <= curRetryTimes) {
                // when has already exceed retry times, stop download and notify error.
                notifyErrorAfterCollectHtmlError(request, task, error);
                return;
            }


            // no space left on the device, do not retry
            if (isNoSpaceError(error)) {
                // Reported without retrying, even with retries left.
                handleNoSpaceOnDevice(request, task, error);
            } else if (error instanceof UnzipError) {
                handleUnzipError(request, task, error);
            } else if (isEtagError(error)) {
                // etag mismatch, drop the downloaded file.
                deleteDownloadFile(request, task);
                HashMap<String, String> lastErrorInfo = getLastExceptionInfo(task);
                // With no history or a successful ping (pnet 1) a new request is built and retried
                // after the backoff; a failed ping waits for the network first.
                if (lastErrorInfo == null || StringUtils.equal("1", lastErrorInfo.get("pnet"))) {
                    useRetry(task);
                } else {
                    retryAfterPingBaiduSuccess(task, request, error, 0);
                }
            } else if (error instanceof ShaCheckError) {
                deleteDownloadFile(request, task);
                String exceptionInfo = getPenultimateExceptionInfo(task);
                // The first ShaCheckError in a row retries at once with the same request; a second
                // consecutive one retries after the backoff with a freshly built request.
                if (StringUtils.isEmpty(exceptionInfo) || !exceptionInfo.contains("ShaCheckError")) {
                    retryTask(task, request, true, 0);
                } else {
                    useRetry(task);
                }
            } else if (error instanceof EmptyFileError) {
                deleteDownloadFile(request, task);
                String exceptionInfo = getPenultimateExceptionInfo(task);
                // The first EmptyFileError in a row retries at once with the same request; a
                // second consecutive one retries at once with a null request, so startDownload
                // builds a new one.
                if (StringUtils.isEmpty(exceptionInfo) || !exceptionInfo.contains("EmptyFileError")) {
                    retryTask(task, request, true, 0);
                } else {
                    retryTask(task, null, true, 0);
                }
            } else {
                // With no network, or while a connectivity check is pending, the same request is
                // retried after the backoff without looking at the cause.
                if (!mIsNetConnected || mCheckingNet) {
                    int delayTime = getDelayTime(task, task.getInt("crtimes"));
                    retryTask(task, request, false, delayTime);
                } else {
                    // Both the error and its direct cause are tested.
                    if (isFileNotFoundExceptionError(error) || isFileNotFoundExceptionError(error.getCause())) {
                        handleFileNotFoundExceptionError(request, task, error);
                    } else if (isThrowableHostError(error) || isThrowableHostError(error.getCause())) {
                        handleHostError(task, request);
                    } else if (isConnectTimeoutException(error)) {
                        handleConnectTimeoutException(task, request);
                    } else {
                        int delayTime = getDelayTime(task, task.getInt("crtimes"));
                        // Any other error retries after the backoff with a null request, so a new
                        // one is built on restart.
                        retryTask(task, null, false, delayTime);
                    }
                }
            }

            // Fills any free slot after whichever branch ran.
            excuteNextDownloadTasks();
        }

        /**
         * Tests one throwable; handleError calls it for the error and for its cause.
         */
        private boolean isThrowableHostError(Throwable throwable) {
            if (throwable instanceof UnknownHostException) {
                return true;
            }
            if (throwable instanceof NoRouteToHostException) {
                return true;
            }

            return false;
        }

        /**
         * Matches ConnectTimeoutException itself or as the direct cause.
         */
        private boolean isConnectTimeoutException(Exception error) {
            if (error instanceof ConnectTimeoutException) {
                return true;
            }
            if (error != null && error.getCause() instanceof ConnectTimeoutException) {
                return true;
            }

            return false;
        }

        /**
         * Pings a public host off the main thread, passing a 60 s delay to the executor; on
         * success retries after the backoff, on failure checks again, and once retryConncetTimes
         * reaches 10 retries at once with no delay.
         */
        private void retryAfterPingBaiduSuccess(final DownloadTask task, final DownloadRequest request, final Exception error,
                                  final int retryConncetTimes) {
            if (retryConncetTimes >= 10) {
                // after ten checks, retry without delay.
                retryTask(task, request, false);
                return;
            }
            final Object[] connectBaiduResult = new Object[1];
            YYTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    connectBaiduResult[0] = NetworkUtils.pingHost("www.google.com");
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (connectBaiduResult[0] instanceof Boolean) {
                        if ((Boolean)connectBaiduResult[0]) {
                            int delayTime = getDelayTime(task, task.getInt("crtimes"));
                            retryTask(task, request, false, delayTime);
                        } else {
                            retryAfterPingBaiduSuccess(task, request, error, retryConncetTimes + 1);
                        }
                    }
                }
            }, 60 * 1000);
        }

        /**
         * Retries only when the builder returns a request, with the delay taken from the current
         * crtimes.
         */
        private void useRetry(DownloadTask task) {
            // retry with a freshly built request.
            int delayTime = getDelayTime(task, task.getInt("crtimes"));
            DownloadRequest realRequest = createRequest(task);
            if (realRequest != null) {
                retryTask(task, realRequest, false, delayTime);
            }
        }

        /**
         * Same loop as the ping-based one but uses DownloadUtil's connection test as the check;
         * the given request is reused.
         */
        private void retryAfterConnectGoogleSuccess(final DownloadTask task, final DownloadRequest request,
                final int retryConncetTimes) {
            if (retryConncetTimes >= 10) {
                // after ten checks, retry without delay.
                retryTask(task, request, false);
                return;
            }
            final Object[] connectBaiduResult = new Object[1];
            YYTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    connectBaiduResult[0] = DownloadUtil.isNetWorkOkByConnectedGoogle();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (connectBaiduResult[0] instanceof Boolean) {
                        if ((Boolean)connectBaiduResult[0]) {
                            int delayTime = getDelayTime(task, task.getInt("crtimes"));
                            retryTask(task, request, false, delayTime);
                        } else {
                            retryAfterConnectGoogleSuccess(task, request, retryConncetTimes + 1);
                        }
                    }
                }
            }, 60 * 1000);
        }

        private void handleConnectTimeoutException(DownloadTask task, DownloadRequest request) {
            String exceptionInfo = getPenultimateExceptionInfo(task);
            // Only two connect timeouts in a row, matched against the stored "exc" text prefix,
            // escalate to a freshly built request; a single one waits the backoff and reuses the
            // request.
            if (StringUtils.isEmpty(exceptionInfo)
                    || !exceptionInfo.contains("org.apache.http.conn.ConnectTimeoutException: Connect to")) {
                int delayTime = getDelayTime(task, task.getInt("crtimes"));
                retryTask(task, request, false, delayTime);
            } else {
                useRetry(task);
            }
        }

        private void handleHostError(DownloadTask task, DownloadRequest request) {
            // "wnet" is "1" when the connectivity check failed.
            HashMap<String, String> lastErrorInfo = getLastExceptionInfo(task);
            // When the last connection check failed, waits for connectivity before reusing the
            // request; otherwise builds a new request and retries after the backoff.
            boolean netBeforeError = lastErrorInfo != null && StringUtils.equal("1", lastErrorInfo.get("wnet"));
            if (netBeforeError) {
                retryAfterConnectGoogleSuccess(task, request, 0);
            } else {
                useRetry(task);
            }
        }


        /**
         * Null input or a task no longer submitted, as after deleteTask, only triggers scheduling.
         * Otherwise the task moves to mRetryTasks before any async work, so a deleteTask during
         * that work leaves later retries nothing to find.
         */
        private void onDownloadErrorResponse(final DownloadTask task, final DownloadRequest request, final Exception error) {
            if (task == null || request == null) {
                excuteNextDownloadTasks();
                return;
            }
            // has already been deleted, nothing to process.
            if (!mSubmitedTasks.containsKey(task)) {
                excuteNextDownloadTasks();
                return;
            }
            mSubmitedTasks.remove(task);

            addRetryTask(task);

            // Refreshed so the error entry and handleError see the current network state.
            updateNetWorkInfo();

            printErrorInfo(task, request, error);

            final HashMap<String, String>  errorInfo = addErrorInfo(task, request, error);

            final File taskFile = getTaskFile(task);

            // Each flag selects one piece of background work: file head and tail for hash errors,
            // parent directory creation when nodir is set, a ping for etag errors, and a
            // connection test for errors other than no-space and unzip while the network is up.
            final boolean needGetFileHeadAndTail = errorInfo != null && error instanceof ShaCheckError;

            final boolean needEnsureDir = errorInfo != null && taskFile != null && StringUtils.equal("1", errorInfo.get("nodir"));
            final boolean needPingBaidu = isEtagError(error) ;
            final boolean needConnectBaidu = errorInfo != null && mIsNetConnected && needCollectNetInfo(error);

            // One-slot arrays carry results from the background runnable to the main-thread
            // callback.
            final Object[] getFileHeadAndTailResult = new Object[2];
            final Object[] connectBaiduErrorResult = new Object[1];
            final Object[] pingBaiduResult = new Object[1];
            // The executor gets a 90 s delay when the parent directory had to be created,
            // otherwise none.
            YYTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (needGetFileHeadAndTail) {
                        getFileHeadAndTailResult[0] = DownloadUtil.readFileHead(taskFile);
                        getFileHeadAndTailResult[1] = DownloadUtil.readFileTail(taskFile);
                    }
                    if (needConnectBaidu) {
                        connectBaiduErrorResult[0] = !DownloadUtil.isNetWorkOkByConnectedGoogle();
                    }
                    if (needEnsureDir) {
                        File parent = taskFile.getParentFile();
                        if (parent != null) {
                            // A failed mkdirs is only logged; handleError still runs.
                            boolean result = parent.mkdirs();
                            if (!result && parent.getPath() != null) {
                                MLog.error(TAG, "ensureDownloadDir error:"+ parent.getPath());
                            }
                        }
                    }
                    if (needPingBaidu) {
                        pingBaiduResult[0] = NetworkUtils.pingHost("www.google.com");
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Results go into the same map stored in the history, so later reads of the
                    // last entry see them.
                    if (needGetFileHeadAndTail) {
                        if (getFileHeadAndTailResult[0] instanceof String) {
                            errorInfo.put("fhead", (String)getFileHeadAndTailResult[0]);
                        }
                        if (getFileHeadAndTailResult[1] instanceof String) {
                            errorInfo.put("ftail", (String)getFileHeadAndTailResult[1]);
                        }
                    }
                    if (needConnectBaidu) {
                        if (connectBaiduErrorResult[0] instanceof Boolean) {
                            //  "1" when the connectivity check failed.
                            errorInfo.put("wnet", ((Boolean)connectBaiduErrorResult[0]) ? "1" : "0");
                        }
                    }
                    if (needPingBaidu) {
                        if (pingBaiduResult[0] instanceof Boolean) {
                            //  whether the ping succeeded.
                            errorInfo.put("pnet", ((Boolean)pingBaiduResult[0]) ? "1" : "0");
                        }
                    }

                    // Runs only after all results are stored, since handleError and its helpers
                    // read wnet and pnet from the last entry.
                    handleError(task, request, error);
                }
            }, needEnsureDir ? 90 * 1000 : 0);
        }

        /**
         * No-space and unzip errors skip the connection test, so their entries never get wnet.
         */
        private boolean needCollectNetInfo(Exception error) {
            return !isNoSpaceError(error) && !(error instanceof UnzipError);
        }

        /**
         * Backoff by crtimes: 0 or less waits 5 s, 1 waits 10 s, 2 or 3 wait 20 s, 4 or 5 wait 40
         * s, and more waits 3 min with the screen on or 10 min with it off. Example: crtimes 7
         * with the screen off gives 600000 ms.
         */
        private int getDelayTime(DownloadTask task, int curRetryTimes) {
            if (curRetryTimes <= 0) {
                return 5 * 1000;
            } else if (curRetryTimes == 1) {
                return 10 * 1000;
            } else if (curRetryTimes == 2 || curRetryTimes == 3) {
                return 20 * 1000;
            } else if (curRetryTimes == 4 || curRetryTimes == 5) {
                return 40 * 1000;
            } else {
                if (DownloadUtil.isScreenOn(RuntimeContext.sApplicationContext)) {
                    return 3 * 60 * 1000;
                } else {
                    return 10 * 60 * 1000;
                }
            }
        }

        /**
         * whether <b>FileNotFoundException</b> error.
         * @param throwable Throwable
         * @return whether <b>FileNotFoundException</b> error.
         */
        private boolean isFileNotFoundExceptionError(Throwable throwable) {
            return (throwable instanceof FileNotFoundException);
        }

        /**
         * Without a task file or a non-empty ETAG value from the request, deletes the file and
         * retries the download at once. Otherwise unzips the existing file again in the background
         * after the backoff delay, then reports success, or deletes and retries the download if
         * that fails.
         */
        private void handleUnzipError(final DownloadRequest request, final DownloadTask task, final Exception error) {
            final int curRetryTimes = task.getInt("crtimes");

            final String fileSha1;

            if (request != null) {
                fileSha1 = request.getExtendParam(DownloadRequest.ExtendKey.ETAG);
            } else {
                fileSha1 = null;
            }
            final File taskFile = getTaskFile(task);
            // The ETAG value is only checked for being non-empty; it is not compared with the file
            // here.
            if (taskFile == null || StringUtils.isEmpty(fileSha1)) {
                deleteDownloadFile(request, task);
                retryTask(task, request, true, 0);
                return;
            }

            final String taskFilePath = taskFile.getPath();
            YYTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean success = true;

                    try {
                        DownloadUtil.unzip(taskFilePath, taskFilePath);
                    } catch (UnzipError e) {
                        success = false;
                    }

                    final boolean result = success;
                    YYTaskExecutor.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result) {
                                // After an error the task waits in mRetryTasks, not in
                                // mSubmitedTasks; a deleted task is in neither and is not reported.
                                if (mRetryTasks.remove(task)) {
                                    if (mListener != null) {
                                        mListener.onSuccess(task);
                                    }
                                }
                                excuteNextDownloadTasks();
                            } else {
                                deleteDownloadFile(request, task);
                                retryTask(task, request, true, 0);
                            }
                        }
                    });
                }
            }, getDelayTime(task, curRetryTimes));
        }

        /**
         * IOException itself or as the direct cause; addErrorInfo uses it to add the file size.
         */
        private boolean isIoError(Exception error) {
            if (error instanceof IOException) {
                return true;
            }
            if (error != null) {
                Throwable cause = error.getCause();
                if (cause instanceof IOException) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Looks for the no-space text in the error when it is an IOException, otherwise in its
         * direct cause.
         */
        private boolean isNoSpaceError(Exception error) {
            boolean noSpaceOnDevice = false;
            if (error instanceof IOException) {
                if (error.toString().contains("No space left on device")) {
                    noSpaceOnDevice = true;
                }
            } else {
                Throwable cause = error.getCause();
                if (cause instanceof IOException) {
                    if (cause.toString().contains("No space left on device")) {
                        noSpaceOnDevice = true;
                    }
                }
            }
            return noSpaceOnDevice;
        }

        private void handleNoSpaceOnDevice(DownloadRequest request, DownloadTask task, Exception error) {
            //  no room to retry, give up and report the error.
            notifyError(request, task, error);
        }

        /**
         * Reuses the same request after the backoff; nothing is deleted first.
         */
        private void handleFileNotFoundExceptionError(DownloadRequest request, DownloadTask task, Exception error) {
            int delayTime = getDelayTime(task, task.getInt("crtimes"));
            retryTask(task, request, false, delayTime);
        }
    }
    /**
     * Called when a request starts; moved to the main thread like the other callbacks.
     */
    @Override
    public void onStarted(final DownloadRequest request) {
        if (request == null) {
            return;
        }
        if (isInMainThread()) {
            onRequestStarted(request);
        } else {
            YYTaskExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    onRequestStarted(request);
                }
            });
        }
    }

    /**
     * Tasks removed before the start event arrives are not reported.
     */
    private void onRequestStarted(final DownloadRequest request) {
        DownloadTask task = getTaskFromSubmitedTasks(request);
        if (task == null) {
            return;
        }
        MLog.info(TAG, "onRequestStarted : %s", request != null ? request.getUrl() : "");
        if (mListener != null) {
            mListener.onStarted(task);
        }
    }

    /**
     * Copies the request's download type and the error's host and network library onto the task
     * before the retry logic, so they are on the task the listener later receives.
     */
    private void onErrorResponse(final DownloadRequest request, final RequestError error) {
        DownloadTask task = getTaskFromSubmitedTasks(request);
        if (task == null) {
            return;
        }

        task.putExtendString("download_type", request.getExtendParam(DownloadRequest.ExtendKey.DOWNLOAD_TYPE));
        String realRequestHost = error.mRealRequestHost;
        String networkLibType = error.mNetworkLibType;
        task.putExtendString("real_host", realRequestHost);
        task.putExtendString("network_type", networkLibType);

        mRetryManager.onDownloadErrorResponse(task, request, error);
    }


    /**
     * An HTTP success is not yet a download success: off the main thread the file is checked for
     * existence, non-zero size and, when etagkey is sha1 or md5 and an etag exists, its hash, then
     * unzipped if asked; only then is it reported, and any check failure goes to the retry logic
     * as an error.
     */
    private void onSuccessResponse(final DownloadRequest request, final Object response){
        final DownloadTask task = getTaskFromSubmitedTasks(request);
        if (task == null) {
            return;
        }

        final File taskFile = getTaskFile(task);
        // Without a file path the task leaves the map with no callback.
        if (taskFile == null) {
            mSubmitedTasks.remove(task);
            return;
        }

        final String etag = request.getExtendParam(DownloadRequest.ExtendKey.ETAG);

        // Incremental downloads skip unzip even when unzip is 1.
        final boolean needUnzip = (task.getInt("unzip") == 1) && !task.getExtendBoolean("incremental_download");

        final String fileCheckType = task.getString("etagkey");

        task.putExtendString("download_type", request.getExtendParam(DownloadRequest.ExtendKey.DOWNLOAD_TYPE));

        String realRequestHost = request.getHost();
        // Default host and library label, replaced by the response data when present.
        String networkLibType = "okhttp";
        if (request.mResponseData != null) {
            realRequestHost = request.mResponseData.mRealRequestHost;
            networkLibType = request.mResponseData.mNetworkLibType;
        }
        task.putExtendString("real_host", realRequestHost);
        task.putExtendString("network_type", networkLibType);
        final String realRequestHostFinal = realRequestHost;
        final String networkLibTypeFinal = networkLibType;
        YYTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                Exception error = null;

                final String taskFilePath = taskFile.getPath();

                // A missing and an empty file both become EmptyFileError, which handleError
                // answers by deleting and retrying.
                if (!taskFile.exists()) {
                    success = false;
                    error = new EmptyFileError("downloaded file:" + taskFilePath + "not existed", 70, 200)
                                      .networkLibType(networkLibTypeFinal).realRequestHost(realRequestHostFinal);
                } else if (taskFile.length() <= 0) {
                    success = false;
                    error = new EmptyFileError("downloaded file:"
                            + taskFilePath + "size is 0", 70, 200).networkLibType(networkLibTypeFinal).realRequestHost(realRequestHostFinal);
                }

                // The hash is compared with the ETAG value case-insensitively and skipped after an
                // earlier failure or with an empty ETAG; both hash types report a mismatch as
                // ShaCheckError.
                if (StringUtils.equal(fileCheckType, "sha1")) {
                    if (success && !StringUtils.isEmpty(etag)) {
                        // verify SHA.
                        try {
                            String sha1 = SHAUtils.getFileSHAString(taskFilePath);
                            if (!etag.equalsIgnoreCase(sha1)) {
                                success = false;
                                error = new ShaCheckError("check SHA1 Hash failed, size:"
                                        + taskFile.length() + " real hash:" + etag + " wrong hash:" + (sha1 == null ? "null" : sha1), 71, 200).networkLibType(networkLibTypeFinal).realRequestHost(realRequestHostFinal);
                            }
                        } catch (Exception e) {
                            // An exception while hashing counts as a mismatch.
                            success = false;
                            error = new ShaCheckError("check SHA1 Hash failed: size:"
                                    + taskFile.length() + " " + e.toString(), 71, 200).networkLibType(networkLibTypeFinal).realRequestHost(realRequestHostFinal);
                        }
                    }
                } else if (StringUtils.equal(fileCheckType, "md5")) {
                    if (success && !StringUtils.isEmpty(etag)) {
                        // verify MD5.
                        try {
                            String md5Key = MD5Utils.getFileMd5String(taskFilePath);
                            if (RuntimeContext.sIsDebuggable) {
                                FeatureLog.i("FTPatch", "etag = " + etag + "   md5Key = " + md5Key + " url = " + request.getUrl());
                            }
                            if (!etag.equalsIgnoreCase(md5Key)) {
                                success = false;
                                error = new ShaCheckError("check Md5 Hash failed, size:"
                                        + taskFile.length() + " real hash:" + etag + " wrong hash:" + (md5Key == null ? "null" : md5Key), 71, 200).networkLibType(networkLibTypeFinal).realRequestHost(realRequestHostFinal);
                            }
                        } catch (Exception e) {
                            success = false;
                            error = new ShaCheckError("check Md5 Hash failed: size:"
                                    + taskFile.length() + " " + e.toString(), 71, 200).networkLibType(networkLibTypeFinal).realRequestHost(realRequestHostFinal);
                        }
                    }
                }

                // unzip.
                if (success && needUnzip) {
                    try {
                        // Unzips in place, with the same path as source and target.
                        DownloadUtil.unzip(taskFilePath, taskFilePath);
                    } catch (UnzipError e) {
                        success = false;
                        error = e;
                    }
                }
                final boolean result = success;
                final Exception errorResult = error;

                YYTaskExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            //  record download network request use time
                            long netUseTime = -1;
                            long range = -1;
                            try {
                                netUseTime = request.getExtendParamLong(DownloadRequest.ExtendKey.NETWORK_USE_TIME);
                                range = request.getExtendParamLong(DownloadRequest.ExtendKey.START_RANGE);
                                // netusetime is recorded only when the start range is 0 or less
                                // and the time is positive.
                                if (range <= 0 && netUseTime > 0) {
                                    task.putExtendString("netusetime", String.valueOf(netUseTime));
                                }
                                task.putExtendString("contentlength", String.valueOf(request.getExtendParam(DownloadRequest.ExtendKey.CONTENT_LENGTH)));
                            } catch (Throwable e) {
                                MLog.error(TAG, e);
                            }

                            // Checked again because the task may have been deleted during
                            // verification; a deleted task is not reported.
                            if (mSubmitedTasks.containsKey(task)) {
                                mSubmitedTasks.remove(task);
                                if (mListener != null) {
                                    mListener.onSuccess(task);
                                }
                            }

                            excuteNextDownloadTasks();
                        } else {
                            // Verification failures take the same retry path as network errors;
                            // that path checks mSubmitedTasks itself.
                            mRetryManager.onDownloadErrorResponse(task, request, errorResult);
                        }
                    }
                });
            }
        });
    }

    /**
     * Registers once with the application context, refreshing the network state just before.
     */
    private void registerNetWorkReceiver() {
        if (mNetWorkBroadcastReceiver == null) {
            updateNetWorkInfo();

            mNetWorkBroadcastReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    onNetConnectChanged();
                }
            };

            // Listens to the system connectivity change broadcast.
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            RuntimeContext.sApplicationContext.registerReceiver(mNetWorkBroadcastReceiver, filter);
        }
    }

    /**
     * Debounces connectivity broadcasts: each call blocks scheduling and restarts a 5 s timer, so
     * the check runs 5 s after the last broadcast. The check clears the block, refreshes state and
     * starts tasks; if still disconnected it checks once more 3 s later.
     */
    public void onNetConnectChanged() {
        mCheckingNet = true;
        if (mCheckNetRunnable != null) {
            // Drops the pending check so a burst of broadcasts runs it once.
            YYTaskExecutor.removeTask(mCheckNetRunnable);
        } else {
            mCheckNetRunnable = new Runnable() {
                @Override
                public void run() {
                    // Cleared first so the excuteNextDownloadTasks call below is not blocked.
                    mCheckingNet = false;
                    updateNetWorkInfo();
                    excuteNextDownloadTasks();
                    if (!mIsNetConnected) {
                        YYTaskExecutor.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                updateNetWorkInfo();
                                excuteNextDownloadTasks();
                            }
                        }, 3000);
                    }
                }
            };
        }

        YYTaskExecutor.postToMainThread(mCheckNetRunnable, 5 * 1000);
    }
}
