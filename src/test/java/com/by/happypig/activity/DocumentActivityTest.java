/*
 * Builds DocumentActivity directly with Robolectric, without the Host rule. The test checks that
 * its WebView loads the help page from the app's assets, that clicking the title leaves the screen
 * open, and that the return button finishes it.
 */
package com.by.happypig.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.by.happypig.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DocumentActivityTest {

    @Test
    public void showsTheHelpPageAndReturns() {
        // setup() takes the activity through create, start and resume until it is visible.
        ActivityController<DocumentActivity> controller = Robolectric.buildActivity(DocumentActivity.class).setup();
        DocumentActivity activity = controller.get();
        WebView web = activity.findViewById(R.id.wvDocument);
        // The WebView shadow records the last URL passed to loadUrl.
        assertEquals("file:///android_asset/web/110712291744/index.html", shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.document_title).performClick();
        // Pending main-thread work from the click runs before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!activity.isFinishing());
        activity.findViewById(R.id.music_return).performClick();
        assertTrue(activity.isFinishing());
    }
}
