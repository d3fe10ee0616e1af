package com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request;

import android.net.Uri;
import android.os.SystemClock;

import com.yy.base.utils.StringUtils;
import com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.error.EtagError;
import com.yy.mobile.http.CancelListener;
import com.yy.mobile.http.ProgressInfo;
import com.yy.mobile.http.ProgressListener;
import com.yy.mobile.http.RequestError;
import com.yy.mobile.http.ResponseData;
import com.yy.mobile.http.ResponseErrorListener;
import com.yy.mobile.http.ResponseListener;
import com.yy.mobile.http.ServerError;

import org.apache.http.conn.ConnectTimeoutException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url into a file with HttpURLConnection, through a temp file beside it that a
 * later run resumes with a Range request. RequestManager runs it on a background thread.
 */
public class DownloadRequest {
    /** What the last run recorded. */
    public enum ExtendKey {
        /**
         * Values are kept as strings. START_RANGE is the temp file's length at the start;
         * RECEIVED_SIZE counts bytes in the temp file so far, including that start when the server
         * answered 206. RENAME_ERROR, TEMP_FILE_NOT_EXIST, TEMP_FILE_SIZE and SPACE_INFO are set
         * only when a rename or a write fails.
         */
        URL, DOWNLOAD_TYPE, START_RANGE, RESPONSE_CODE, ETAG, CONTENT_LENGTH, CONTENT_TYPE,
        CONTENT_LOCATION, LOCATION, RECEIVED_SIZE, NETWORK_USE_TIME, THREAD_USE_TIME, SPACE_INFO,
        RENAME_ERROR, TEMP_FILE_NOT_EXIST, TEMP_FILE_SIZE
    }

    private static final String NETWORK_LIB_TYPE = "HttpURLConnection";
    private static final int TIMEOUT_MS = 15 * 1000;

    private final String mUrl;
    private final File mFile;
    /**
     * Its length is the resume point, so it outlives failed runs; the final rename or
     * deleteTempFile removes it.
     */
    private final File mTempFile;
    private final String mThresholdType;
    /**
     * Read through getExtendParam while run fills it; a ConcurrentHashMap refuses null values,
     * which is why putExtendParam skips them.
     */
    private final Map<ExtendKey, String> mExtendParams = new ConcurrentHashMap<ExtendKey, String>();
    /** The most bytes a millisecond; 0 or less is no limit. */
    private volatile long mSpeedLimit;
    private volatile long mProgressInterval;
    private volatile boolean mCanceled;
    /**
     * The connection of the running attempt, kept so cancel can disconnect it; null between runs.
     */
    private volatile HttpURLConnection mConnection;
    /** The ETag that the previous run saw. */
    private String mLastEtag;

    private ResponseListener mSuccessListener;
    private ResponseErrorListener mErrorListener;
    private ProgressListener mProgressListener;
    private CancelListener mCancelListener;
    private IRequestStartedListener mStartedListener;

    /** The host that answered the last run and the HTTP client used. */
    public volatile ResponseData mResponseData;

    public DownloadRequest(String url, File file, String thresholdType) {
        mUrl = url;
        mFile = file;
        // E.g. file /d/a.bin gives /d/a.bin.tmp.
        mTempFile = new File(file.getPath() + ".tmp");
        mThresholdType = thresholdType;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getHost() {
        return Uri.parse(mUrl).getHost();
    }

    public String getThresholdType() {
        return mThresholdType;
    }

    /**
     * In bytes per millisecond as receive uses it; -1 when the task gave no "speedlimit" (see
     * DownloadRequestBuilder).
     */
    public long getSpeedLimitValuePerMicSecond() {
        return mSpeedLimit;
    }

    /** Sets the most bytes a millisecond; a running download keeps to it from its next chunk. */
    public void setTaskSpeedLimitPerMicsecondValue(long bytesPerMs) {
        mSpeedLimit = bytesPerMs;
    }

    /** Sets the least time between two progress reports, in ms; 0 or less reports every chunk. */
    public void setProgressInterval(long intervalMs) {
        mProgressInterval = intervalMs;
    }

    public void setSuccessListener(ResponseListener listener) {
        mSuccessListener = listener;
    }

    public void setErrorListener(ResponseErrorListener listener) {
        mErrorListener = listener;
    }

    public void setProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    public void setCancelListener(CancelListener listener) {
        mCancelListener = listener;
    }

    public void setStartedListener(IRequestStartedListener listener) {
        mStartedListener = listener;
    }

    public String getExtendParam(ExtendKey key) {
        return mExtendParams.get(key);
    }

    /** The value recorded at key, or -1 when there is none. */
    public int getExtendParamInt(ExtendKey key) {
        // The cast keeps a missing value at -1.
        return (int) getExtendParamLong(key);
    }

    /** The value recorded at key, or -1 when there is none. */
    public long getExtendParamLong(ExtendKey key) {
        return StringUtils.parseLong(mExtendParams.get(key), -1);
    }

    /**
     * An absent header thus leaves its key unset, and getExtendParamLong then gives -1.
     */
    private void putExtendParam(ExtendKey key, Object value) {
        if (value != null) {
            mExtendParams.put(key, String.valueOf(value));
        }
    }

    /** Stops the run; the cancel listener hears it once, and the run reports nothing more. */
    public void cancel() {
        // Returning on a repeat keeps the cancel listener to one call.
        if (mCanceled) {
            return;
        }
        mCanceled = true;
        // Read once into a local because run clears the field in its finally; disconnecting makes
        // a blocked connect or read in run fail at once.
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
        if (mCancelListener != null) {
            mCancelListener.onCancel();
        }
    }

    public void deleteTempFile() {
        mTempFile.delete();
    }

    private static long now() {
        return System.nanoTime() / 1000000;
    }

    /** Downloads, on the calling thread; submitTime is when the request was handed to the pool. */
    public void run(long submitTime) {
        // mCanceled is never reset, so once canceled every later run returns here.
        if (mCanceled) {
            return;
        }
        // Values from an earlier run are dropped so that every key describes this attempt only.
        mExtendParams.clear();
        mResponseData = null;
        // submitTime must come from SystemClock.elapsedRealtime for this difference to be the time
        // spent waiting in the pool.
        putExtendParam(ExtendKey.THREAD_USE_TIME, SystemClock.elapsedRealtime() - submitTime);
        putExtendParam(ExtendKey.URL, mUrl);
        // A missing temp file has length 0, meaning a full download; e.g. 50000 bytes left by a
        // dropped run give the header "bytes=50000-".
        long range = mTempFile.length();
        putExtendParam(ExtendKey.START_RANGE, range);
        putExtendParam(ExtendKey.DOWNLOAD_TYPE, range > 0 ? "range" : "full");
        long startTime = now();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            // Published before connecting so cancel can disconnect even during connect.
            mConnection = connection;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (range > 0) {
                connection.setRequestProperty("Range", "bytes=" + range + "-");
            }
            try {
                connection.connect();
            } catch (SocketTimeoutException e) {
                // ConnectTimeoutException is an IOException, so a connect timeout reaches the
                // IOException handler below like other network failures, with the host in its
                // message.
                throw new ConnectTimeoutException("Connect to " + getHost() + " timed out");
            }
            // A cancel during connect ends the run silently; the finally still disconnects.
            if (mCanceled) {
                return;
            }
            if (mStartedListener != null) {
                mStartedListener.onStarted(this);
            }
            // The ETag's quotes are stripped so that "v1" and v1 compare equal across runs.
            int code = connection.getResponseCode();
            String etag = connection.getHeaderField("ETag");
            if (etag != null) {
                etag = etag.replace("\"", "");
            }
            putExtendParam(ExtendKey.RESPONSE_CODE, code);
            putExtendParam(ExtendKey.ETAG, etag);
            putExtendParam(ExtendKey.CONTENT_LENGTH, connection.getHeaderField("Content-Length"));
            putExtendParam(ExtendKey.CONTENT_TYPE, connection.getHeaderField("Content-Type"));
            putExtendParam(ExtendKey.CONTENT_LOCATION, connection.getHeaderField("Content-Location"));
            putExtendParam(ExtendKey.LOCATION, connection.getHeaderField("Location"));
            // The URL after redirects replaces the requested one recorded above; mResponseData
            // carries its host to onError.
            putExtendParam(ExtendKey.URL, connection.getURL());
            mResponseData = new ResponseData(connection.getURL().getHost(), NETWORK_LIB_TYPE);
            // Statuses of 400 and up fail before anything is written, so the temp file keeps what
            // earlier runs saved.
            if (code >= 400) {
                throw new ServerError("HTTP status " + code + " for " + mUrl, code, code);
            }
            // mLastEtag is updated before the check, so each run compares with the response before
            // it; the check applies only when resuming and after a run of this same object saw an
            // ETag. A changed ETag on resume means the saved bytes belong to another version of
            // the file.
            String lastEtag = mLastEtag;
            mLastEtag = etag;
            if (range > 0 && lastEtag != null && !lastEtag.equals(etag)) {
                throw new EtagError("ETag changed from " + lastEtag + " to " + etag, code, code);
            }

            // A 206 answer appends after range; any other success means the server ignored Range
            // and sent the whole body, so done starts at 0 and receive overwrites the temp file.
            receive(connection, code == HttpURLConnection.HTTP_PARTIAL ? range : 0);
            if (mCanceled) {
                return;
            }
            // An older copy goes first because File.renameTo may not replace an existing file.
            if (mFile.exists()) {
                mFile.delete();
            }
            // On failure the temp file's state is recorded, and the IOException reaches the error
            // listener like a network error.
            if (!mTempFile.renameTo(mFile)) {
                putExtendParam(ExtendKey.RENAME_ERROR, 1);
                putExtendParam(ExtendKey.TEMP_FILE_NOT_EXIST, mTempFile.exists() ? 0 : 1);
                putExtendParam(ExtendKey.TEMP_FILE_SIZE, mTempFile.length());
                throw new IOException("can not rename " + mTempFile + " to " + mFile);
            }
            // Only successful runs record NETWORK_USE_TIME, measured from before connect to after
            // the rename.
            putExtendParam(ExtendKey.NETWORK_USE_TIME, now() - startTime);
            if (mSuccessListener != null) {
                mSuccessListener.onResponse(mFile.getPath());
            }
        } catch (RequestError e) {
            // onError stays silent after a cancel, whose disconnect makes the pending read fail.
            onError(e);
        } catch (IOException e) {
            onError(new RequestError(e));
        } finally {
            // Cleared so a later cancel does not disconnect a finished connection.
            mConnection = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads the body into the temp file, appended after done bytes when done is not 0. */
    private void receive(HttpURLConnection connection, long done) throws IOException {
        // Content-Length counts only this response's bytes, so total adds what the temp file
        // already had; -1 when the server sends no length. E.g. range 50000 with 50000 left gives
        // total 100000.
        long length = connection.getContentLengthLong();
        long total = length < 0 ? -1 : done + length;
        long lastReport = now();
        long limit = 0;
        long limitStart = 0;
        long limitBytes = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(mTempFile, done > 0)) {
            int n;
            // The flag is checked before each read so a cancel stops the loop between chunks; the
            // short-read check below is then skipped.
            while (!mCanceled && (n = in.read(buffer)) != -1) {
                try {
                    out.write(buffer, 0, n);
                } catch (IOException e) {
                    // A failed write records free and total space of the folder, so the values
                    // show whether the disk was full, then rethrows.
                    File dir = mTempFile.getAbsoluteFile().getParentFile();
                    putExtendParam(ExtendKey.SPACE_INFO, "free:" + dir.getFreeSpace() + " total:" + dir.getTotalSpace());
                    throw e;
                }
                done += n;
                putExtendParam(ExtendKey.RECEIVED_SIZE, done);

                // Read once per chunk, so a change from another thread applies from the next
                // chunk.
                long interval = mProgressInterval;
                if (interval <= 0 || now() - lastReport >= interval) {
                    lastReport = now();
                    if (mProgressListener != null) {
                        mProgressListener.onProgress(new ProgressInfo(done, total));
                    }
                }

                // keep to the speed limit, counted from when it was last set.
                if (mSpeedLimit != limit) {
                    // A new limit restarts the count, so bytes sent under the old limit don't make
                    // the new one wait.
                    limit = mSpeedLimit;
                    limitStart = now();
                    limitBytes = 0;
                }
                if (limit > 0) {
                    limitBytes += n;
                    // The time the bytes so far should take at the limit, less the time taken.
                    // E.g. limit 10 and 8192 bytes 100 ms after limitStart: 819 - 100 = 719 ms of
                    // sleep.
                    long wait = limitBytes / limit - (now() - limitStart);
                    if (wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            // An interrupt becomes an InterruptedIOException so it takes the run's
                            // IOException path.
                            throw new InterruptedIOException("download interrupted");
                        }
                    }
                }
            }
        }
        // A connection closed before Content-Length bytes arrived is an error, and the temp file
        // keeps what came for a later Range run; with an unknown length this check is skipped.
        if (!mCanceled && total >= 0 && done < total) {
            throw new IOException("connection closed after " + done + " of " + total + " bytes");
        }
    }

    private void onError(RequestError error) {
        // Errors after a cancel are dropped; they come from the disconnect the cancel made.
        if (mCanceled) {
            return;
        }
        ResponseData responseData = mResponseData;
        // Uses the host that answered, after redirects, once headers were read; otherwise the
        // url's own host.
        error.realRequestHost(responseData != null ? responseData.mRealRequestHost : getHost())
                .networkLibType(NETWORK_LIB_TYPE);
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
        }
    }
}
