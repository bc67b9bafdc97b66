/*
 * Forwards Aria download-task start and complete events to a MusicActivity, optionally filtered
 * per event by task key. setListener must run first to supply the activity, since both callbacks
 * dereference it unguarded.
 */
package com.by.happypig.activity;

import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.aria.core.inf.AbsNormalEntity;
import com.arialyy.aria.core.scheduler.AbsSchedulerListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MusicActivity$$DownloadListenerProxy extends AbsSchedulerListener<DownloadTask, AbsNormalEntity> {
  private MusicActivity obj;

  private Map<String, Set<String>> keyMapping = new HashMap<>();

  @Override
  public void onTaskStart(DownloadTask task) {
    // With no key set stored for this event, every task is forwarded; with a set, only tasks whose
    // key it contains reach the activity.
    Set<String> keys = keyMapping.get("onTaskStart");
    if (keys != null) {
      if (keys.contains(task.getKey())) obj.onTaskStart(task);
    } else {
      obj.onTaskStart(task);
    }
  }

  @Override
  public void onTaskComplete(DownloadTask task) {
    Set<String> keys = keyMapping.get("onTaskComplete");
    if (keys != null) {
      if (keys.contains(task.getKey())) obj.onTaskComplete(task);
    } else {
      obj.onTaskComplete(task);
    }
  }

  @Override
  public void setListener(Object obj) {
    this.obj = (MusicActivity) obj;
  }
}
