/*
 * Stand-in for Aria's com.arialyy.aria.core.download.DownloadReceiver: registers an object's
 * listener proxy and creates its downloads.
 */
package com.arialyy.aria.core.download;

public class DownloadReceiver {
    private final Object mObj;

    public DownloadReceiver(Object obj) {
        mObj = obj;
    }

    /**
     * Finds "<class of obj>$$DownloadListenerProxy" when ProxyClassCounter lists the class, and
     * hands it the events of the downloads that obj starts, until obj (an Activity) is destroyed.
     */
    public DownloadReceiver register() {
        DownloadScheduler.register(mObj);
        return this;
    }

    public DownloadTarget load(String url) {
        return new DownloadTarget(mObj, url);
    }
}
