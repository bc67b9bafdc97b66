/*
 * Forwards the download scheduler's task-start and task-complete events to the MainActivity
 * instance handed to setListener. That call must come before any event, because obj starts out
 * null.
 */
package com.by.happypig.activity;

import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.aria.core.inf.AbsNormalEntity;
import com.arialyy.aria.core.scheduler.AbsSchedulerListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MainActivity$$DownloadListenerProxy extends AbsSchedulerListener<DownloadTask, AbsNormalEntity> {
  private MainActivity obj;

  /**
   * Maps an event name to an optional set of task keys. With no set for an event, every task is
   * forwarded. With a set, only tasks whose key is in it are forwarded.
   */
  private Map<String, Set<String>> keyMapping = new HashMap<>();

  public MainActivity$$DownloadListenerProxy() {
  }


  @Override
  public void onTaskStart(DownloadTask task) {
    Set<String> keys = keyMapping.get("onTaskStart");
    if (keys != null) {
      if (keys.contains(task.getKey())) {
        obj.onTaskStart(task);
      }
    } else {
      obj.onTaskStart(task);
    }
  }

  @Override
  public void onTaskComplete(DownloadTask task) {
    Set<String> keys = keyMapping.get("onTaskComplete");
    if (keys != null) {
      if (keys.contains(task.getKey())) {
        obj.onTaskComplete(task);
      }
    } else {
      obj.onTaskComplete(task);
    }
  }

  @Override
  public void setListener(Object obj) {
    this.obj = (MainActivity) obj;
  }
}
