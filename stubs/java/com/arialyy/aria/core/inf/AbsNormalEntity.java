/*
 * Stand-in for Aria's com.arialyy.aria.core.inf.AbsNormalEntity: the record of a task (here only
 * the base of DownloadEntity, and a type argument of AbsSchedulerListener).
 */
package com.arialyy.aria.core.inf;

public abstract class AbsNormalEntity {
}
