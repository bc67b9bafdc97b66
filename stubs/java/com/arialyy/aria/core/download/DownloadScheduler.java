/*
 * Part of the stand-in for Aria's download side: the registered listener proxies, and the
 * downloads themselves (HttpURLConnection on a background thread; the JVM's or the system's proxy
 * settings apply). Task events reach the proxy of the object that started the task, on the main
 * thread.
 */
package com.arialyy.aria.core.download;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.arialyy.aria.ProxyClassCounter;
import com.arialyy.aria.core.scheduler.AbsSchedulerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Downloads each URL once at a time on its own daemon thread with HttpURLConnection, writing to a
 * .part file that is renamed when complete, and posts only the start and complete events on the
 * main looper to the listener proxy registered for the starting object. A failure is only logged,
 * with no failure event, and no progress events are sent, unlike Aria, which reports both through
 * the same listener.
 */
final class DownloadScheduler {
    private static final String TAG = "Aria";
    private static final int TIMEOUT_MILLIS = 20000;

    /** Touched on the main thread only. */
    private static final Map<Object, AbsSchedulerListener<DownloadTask, ?>> LISTENERS = new HashMap<>();
    private static final Set<String> RUNNING = Collections.synchronizedSet(new HashSet<String>());
    private static Application sWatchedApplication;

    private DownloadScheduler() {
    }

    @SuppressWarnings("unchecked")
    static void register(Object obj) {
        String name = obj.getClass().getName();
        Set<String> counted = new ProxyClassCounter().getDownloadCounter();
        if (counted == null || !counted.contains(name)) {
            Log.e(TAG, name + " has no download listener proxy");
            return;
        }
        AbsSchedulerListener<DownloadTask, ?> listener;
        try {
            listener = (AbsSchedulerListener<DownloadTask, ?>) Class.forName(name + "$$DownloadListenerProxy").newInstance();
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "cannot create the listener proxy of " + name, e);
            return;
        }
        listener.setListener(obj);
        LISTENERS.put(obj, listener);
        if (obj instanceof Activity) {
            unregisterOnDestroy(((Activity) obj).getApplication());
        }
    }

    private static void unregisterOnDestroy(Application application) {
        if (application == null || application == sWatchedApplication) {
            return;
        }
        sWatchedApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                LISTENERS.remove(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    static void start(final Object owner, final DownloadTask task, final String path) {
        final String url = task.getKey();
        if (!RUNNING.add(url)) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(owner, task, url, path);
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "download of " + url + " failed", e);
                } finally {
                    RUNNING.remove(url);
                }
            }
        }, "Aria download");
        thread.setDaemon(true);
        thread.start();
    }

    /** Writes to "<path>.part" and renames it when complete, so the file appears whole. */
    private static void download(Object owner, DownloadTask task, String url, String path) throws IOException {
        File file = new File(path);
        File part = new File(path + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            File folder = file.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder);
            }
            dispatch(owner, task, true);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        dispatch(owner, task, false);
    }

    private static void dispatch(final Object owner, final DownloadTask task, final boolean started) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AbsSchedulerListener<DownloadTask, ?> listener = LISTENERS.get(owner);
                if (listener == null) {
                    return;
                }
                if (started) {
                    listener.onTaskStart(task);
                } else {
                    listener.onTaskComplete(task);
                }
            }
        });
    }
}
