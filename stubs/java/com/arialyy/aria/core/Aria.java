/*
 * Stand-in for Aria's com.arialyy.aria.core.Aria (download side): the entry point of
 * Aria.download(obj).register() and Aria.download(obj).load(url).setDownloadPath(path).start().
 */
package com.arialyy.aria.core;

import com.arialyy.aria.core.download.DownloadReceiver;

public class Aria {
    /** obj: the object whose listener proxy gets the events of the downloads it starts. */
    public static DownloadReceiver download(Object obj) {
        return new DownloadReceiver(obj);
    }
}
