package com.by.happypig.stubs;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Stand-in for the phone's shared storage on the host (registered in robolectric.properties): one
 * folder for both Environment.getExternalStorageDirectory() and getExternalStoragePublicDirectory(type),
 * and, as on a phone, the public directory of a type is only named, not created. (Robolectric's own
 * shadow gives the two calls different roots and makes the whole path as directories, so that a
 * file's existence check always answers yes.)
 */
@Implements(Environment.class)
public class ShadowStorage extends ShadowEnvironment {

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        File root = getExternalStorageDirectory();
        return type == null ? root : new File(root, type);
    }
}
