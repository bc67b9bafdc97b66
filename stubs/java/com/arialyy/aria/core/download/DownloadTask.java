/*
 * Stand-in for Aria's com.arialyy.aria.core.download.DownloadTask: one download, keyed by its URL.
 */
package com.arialyy.aria.core.download;

public class DownloadTask {
    private final String mUrl;
    private final DownloadEntity mEntity;

    DownloadTask(String url, String downloadPath) {
        mUrl = url;
        mEntity = new DownloadEntity(downloadPath);
    }

    public String getKey() {
        return mUrl;
    }

    public DownloadEntity getDownloadEntity() {
        return mEntity;
    }
}
