/*
 * Stand-in for Aria's com.arialyy.aria.core.scheduler.AbsSchedulerListener: the task events that a
 * listener proxy (such as MainActivity$$DownloadListenerProxy) hands on to the object it serves.
 */
package com.arialyy.aria.core.scheduler;

import com.arialyy.aria.core.inf.AbsNormalEntity;

public abstract class AbsSchedulerListener<TASK, SUB_ENTITY extends AbsNormalEntity> {
    public void onTaskStart(TASK task) {
    }

    public void onTaskComplete(TASK task) {
    }

    /** The object the proxy calls: the one registered with Aria.download(obj).register(). */
    public abstract void setListener(Object obj);
}
