/*
 * Stand-in for Blockly's com.google.blockly.android.BlocklyActivityHelper: builds the controller,
 * reads the block definitions and the toolbox from the assets, loads and saves the workspace in the
 * app's files directory and hands the text generated from the blocks to the callback.
 */
package com.google.blockly.android;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Xml;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.BlockViewFactory;
import com.google.blockly.android.ui.WorkspaceHelper;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlockFactory;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BlocklyActivityHelper {
    private static final String TAG = "BlocklyActivityHelper";
    private final AppCompatActivity mActivity;
    private final BlocklyController mController;

    public BlocklyActivityHelper(AppCompatActivity activity, ScrollView workspaceView, LinearLayout blocksLayout) {
        mActivity = activity;
        mController = new BlocklyController(new BlockFactory(), new BlockViewFactory(),
                new WorkspaceHelper(workspaceView), blocksLayout);
    }

    public BlocklyController getController() {
        return mController;
    }

    public void loadBlockDefinitions(List<String> assetPaths) {
        for (String path : assetPaths) {
            try (InputStream in = mActivity.getAssets().open(path)) {
                mController.getBlockFactory().addJsonDefinitions(in);
            } catch (Exception e) {
                Log.e(TAG, "loadBlockDefinitions: " + path, e);
            }
        }
    }

    /**
     * The toolbox asset's entries in order: a category as {"category", name}, a block as
     * {"block", type}.
     */
    public List<String[]> loadToolbox(String assetPath) {
        List<String[]> entries = new ArrayList<>();
        try (InputStream in = mActivity.getAssets().open(assetPath)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "category".equals(parser.getName())) {
                    entries.add(new String[]{"category", parser.getAttributeValue(null, "name")});
                } else if (event == XmlPullParser.START_TAG && "block".equals(parser.getName())) {
                    entries.add(new String[]{"block", parser.getAttributeValue(null, "type")});
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "loadToolbox: " + assetPath, e);
        }
        return entries;
    }

    /** Loads the workspace from the named file in the files directory, if it exists. */
    public void loadWorkspaceFromAppDir(String filename) {
        File file = new File(mActivity.getFilesDir(), filename);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                mController.getWorkspace().loadFromXml(in, mController.getBlockFactory());
            } catch (Exception e) {
                Log.e(TAG, "loadWorkspaceFromAppDir: " + file, e);
            }
        }
        mController.refreshViews();
    }

    /** Writes the workspace XML to the named file in the files directory; an empty new one is not written. */
    public void saveWorkspaceToAppDir(String filename) {
        File file = new File(mActivity.getFilesDir(), filename);
        if (!mController.getWorkspace().hasBlocks() && !file.exists()) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(mController.getWorkspace().toXml().getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "saveWorkspaceToAppDir: " + file, e);
        }
    }

    /** Hands the callback, on the main thread, the block types of every chain in order. */
    public void requestCodeGeneration(final CodeGenerationRequest.CodeGeneratorCallback callback) {
        StringBuilder code = new StringBuilder();
        for (Block top : mController.getWorkspace().getTopBlocks()) {
            appendTypes(code, top, "");
        }
        final String generatedCode = code.toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFinishCodeGeneration(generatedCode);
            }
        });
    }

    private static void appendTypes(StringBuilder code, Block first, String indent) {
        for (Block block = first; block != null; block = block.getNext()) {
            code.append(indent).append(block.getType()).append('\n');
            for (String name : block.getStatementNames()) {
                appendTypes(code, block.getStatement(name), indent + "  ");
            }
        }
    }
}
