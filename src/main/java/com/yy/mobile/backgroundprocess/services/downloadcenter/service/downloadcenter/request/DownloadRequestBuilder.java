package com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request;

import com.yy.base.utils.StringUtils;
import com.yy.mobile.backgroundprocess.services.downloadcenter.base.DownloadTask;
import com.yy.mobile.backgroundprocess.services.downloadcenter.base.DownloadUtil;

import java.io.File;

/** Builds the request that downloads a task. */
public class DownloadRequestBuilder {
    /** A request for the task's "url" into its file, or null when it lacks either. */
    public static DownloadRequest createRequest(DownloadTask task) {
        String url = task.getString("url");
        File file = DownloadUtil.getTaskFile(task);
        if (StringUtils.isEmpty(url) || file == null) {
            return null;
        }
        // The group becomes the text of an int, so an unset "dgroup" gives "0".
        DownloadRequest request = new DownloadRequest(url, file, String.valueOf(task.getInt("dgroup")));
        // A missing or non-number value gives -1, meaning no speed limit or a report for every
        // chunk.
        request.setTaskSpeedLimitPerMicsecondValue(StringUtils.parseLong(task.getExtendString("speedlimit"), -1));
        request.setProgressInterval(StringUtils.parseLong(task.getExtendString("progressinterval"), -1));
        return request;
    }
}
