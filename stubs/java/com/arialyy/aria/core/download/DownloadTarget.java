/*
 * Stand-in for Aria's com.arialyy.aria.core.download.DownloadTarget: one URL to download to a file.
 */
package com.arialyy.aria.core.download;

public class DownloadTarget {
    private final Object mObj;
    private final String mUrl;
    private String mDownloadPath;

    DownloadTarget(Object obj, String url) {
        mObj = obj;
        mUrl = url;
    }

    /** The full path of the file to write, not a folder. */
    public DownloadTarget setDownloadPath(String filePath) {
        mDownloadPath = filePath;
        return this;
    }

    /** Downloads in the background; a URL already downloading is not started again. */
    public void start() {
        DownloadScheduler.start(mObj, new DownloadTask(mUrl, mDownloadPath), mDownloadPath);
    }
}
