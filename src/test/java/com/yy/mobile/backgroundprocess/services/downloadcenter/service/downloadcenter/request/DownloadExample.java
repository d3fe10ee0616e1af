/*
 * Downloads the file named by system property url to system property path through
 * DownloadRequestManager inside Robolectric, printing each listener call. The test thread sleeps
 * and moves the main looper's clock 10 ms at a time until success or error sets mDone, so work the
 * manager posts to the main looper gets run.
 */
package com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.base.env.RuntimeContext;
import com.yy.mobile.backgroundprocess.services.downloadcenter.base.DownloadTask;
import com.yy.mobile.http.ProgressInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Downloads one file as an app does, with Robolectric as the Android host:
 * mvn -B test -Dtest=DownloadExample -Durl=http://127.0.0.1:8000/a.zip -Dpath=/tmp/a.zip
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    /**
     * Set by onSuccess or onError; ends the wait loop.
     */
    private boolean mDone;

    @Test
    public void download() throws InterruptedException {
        // Set before the manager is made, as the test class's setUp does.
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        DownloadRequestManager manager = new DownloadRequestManager(new DownloadRequestManager.IDownloadListener() {
            @Override
            public void onStarted(DownloadTask task) {
                System.out.println("onStarted " + task.getString("url"));
            }

            @Override
            public void onSuccess(DownloadTask task) {
                System.out.println("onSuccess " + task.getString("path"));
                mDone = true;
            }

            @Override
            public void onError(DownloadTask task, Exception error) {
                System.out.println("onError " + error);
                mDone = true;
            }

            @Override
            public void onProgress(DownloadTask task, ProgressInfo progressInfo) {
                System.out.println("onProgress " + progressInfo.getProgress() + " of " + progressInfo.getTotal());
            }

            @Override
            public void onPaused(DownloadTask task) {
                System.out.println("onPaused");
            }

            @Override
            public void onRetry(DownloadTask task, boolean isDeleteDownloadFile) {
                // Each retry adds one to the task's "crtimes".
                task.putInt("crtimes", task.getInt("crtimes") + 1);
                System.out.println("onRetry");
            }
        });

        DownloadTask task = new DownloadTask();
        // Without -Durl or -Dpath the property is null and the task has no url or path.
        task.putString("url", System.getProperty("url"));
        task.putString("path", System.getProperty("path"));
        // At most one download at a time in the task's group, as in the test class's tasks.
        task.putExtendString("maxconcurrency", "1");
        manager.submitTask(task);
        // the main looper's clock keeps up with real time, so delays take as long as in an app.
        while (!mDone) {
            Thread.sleep(10);
            // idleFor runs due main-looper work and moves its clock by the same 10 ms the thread
            // slept.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
