/*
 * Maps task types to sets of activity class names, filled once in the constructor. Only the
 * "download" key is ever set, so only getDownloadCounter returns a set.
 */
package com.arialyy.aria;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ProxyClassCounter {

    /**
     * Keys are type strings such as "download"; each value is a set of fully qualified activity
     * class names.
     */
    private Map<String, Set<String>> typeMapping = new HashMap<>();

    public ProxyClassCounter() {
        Set<String> downloadList = new HashSet<>();

            downloadList.add("com.by.happypig.activity.MainActivity");

            downloadList.add("com.by.happypig.activity.MusicActivity");

        typeMapping.put("download", downloadList);
    }

    public final Set<String> getDownloadCounter() {
        return typeMapping.get("download");
    }

    /**
     * No "upload" entry is added, so this returns null, as HashMap.get does for a missing key; the
     * two group getters below behave the same way.
     */
    public final Set<String> getUploadCounter() {
        return typeMapping.get("upload");
    }

    /**
     * 任务组counter，下载组
     */
    public  final Set<String> getDownloadGroupCounter() {
        return typeMapping.get("downloadGroup");
    }

    /**
     * 任务组counter，下载组子任务
     */
    public  final Set<String> getDownloadGroupSubCounter() {
        return typeMapping.get("downloadGroupSub");
    }
}
