/*
 * Stand-in for Aria's com.arialyy.aria.core.download.DownloadEntity: the file a download writes.
 */
package com.arialyy.aria.core.download;

import com.arialyy.aria.core.inf.AbsNormalEntity;

import java.io.File;

public class DownloadEntity extends AbsNormalEntity {
    private final String mDownloadPath;

    DownloadEntity(String downloadPath) {
        mDownloadPath = downloadPath;
    }

    public String getFileName() {
        return new File(mDownloadPath).getName();
    }
}
