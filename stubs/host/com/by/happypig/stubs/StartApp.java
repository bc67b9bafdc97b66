package com.by.happypig.stubs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.by.happypig.activity.MainActivity;
import com.by.happypig.service.BleAutoConnectService;
import com.by.happypig.utils.CHexConver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command: runs the app on Robolectric with the server and robot stand-ins
 * (see {@link Host}). The Application comes from the manifest; the launcher activity starts, checks
 * the version, finds the robot and connects, and the main screen opens. Each screen's texts and
 * views are printed and its screenshot written to target/screenshots/. It does the host's part only.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Rule
    public Host host = new Host();

    @Test
    public void start() throws Exception {
        System.out.println("Application " + RuntimeEnvironment.getApplication().getClass().getName()
                + " (from the manifest); content server on 127.0.0.1:" + host.server().port()
                + "; robot " + host.robot().classicName + " / " + host.robot().leName);
        Activity launcher = host.startApp();
        host.until(() -> host.service(BleAutoConnectService.class) != null, 15000);
        show(launcher, "1-" + launcher.getClass().getSimpleName());

        boolean connected = host.until(() -> host.current() instanceof MainActivity, 60000);
        host.runFor(2000);
        Activity main = host.current();
        show(main, "2-" + main.getClass().getSimpleName());
        StringBuilder sent = new StringBuilder();
        for (byte[] command : host.robot().received()) sent.append(' ').append(CHexConver.byte2HexStr(command, command.length));
        System.out.println("The robot received:" + sent);
        assertTrue("the main screen did not open connected", connected
                && main.getIntent().getIntExtra("connect", 0) == 1 && host.robot().received(0x0A, 0x01));
    }

    /** Prints the screen's visible texts and views (popups included) and writes its screenshot. */
    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== Screen " + name);
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.WHITE);
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String root : windows.getViewRootNames()) {
            View view = windows.getRootView(root);
            if (view == null || !view.isShown() || (view != decor && !belongsTo(view.getContext(), activity))) continue;
            if (view != decor) System.out.println("  -- popup");
            print(view, "  ");
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            canvas.save();
            // kept on the screen, as the window manager keeps a popup whose offset would take it off
            canvas.translate(Math.max(0, Math.min(at[0], shot.getWidth() - view.getWidth())),
                    Math.max(0, Math.min(at[1], shot.getHeight() - view.getHeight())));
            view.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file.getPath());
    }

    /** Whether a popup's context is the activity (popups of other screens are left out). */
    private static boolean belongsTo(Context context, Activity activity) {
        while (context != activity && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = " #" + view.getId();
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "\"" + ((TextView) view).getText() + "\" (" + view.getClass().getSimpleName() + id + ")");
        } else if (!id.isEmpty() && !id.startsWith(" #action_bar") && !id.equals(" #content")) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + id + (view.isClickable() ? ", clickable" : "") + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
