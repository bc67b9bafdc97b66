/*
 * Stand-in for Blockly's com.google.blockly.android.AbstractBlocklyActivity (the modified editor
 * base that ProgrammingActivity extends): a plain block editor built in code. It opens the program
 * file named by the "fileName" extra in the app's files directory (a name that does not start with
 * "Project", such as the list's "new" entry, gets a new "Project<time>.xml" name), shows the
 * toolbox and the program's blocks, adds a tapped toolbox block under the last block, hands a tap
 * on a workspace block to the registered listener, saves the program on autosave and hands the
 * generated text to the code generation callback on run. The run / return buttons and the tip
 * views are fields for the subclass to drive; isRunState is the subclass's, and Back calls its
 * stopRun() while it is set.
 */
package com.google.blockly.android;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.Dragger;

import java.util.List;

public abstract class AbstractBlocklyActivity extends AppCompatActivity {
    protected BlocklyActivityHelper mBlocklyActivityHelper;
    /** Name of the program file in the app's files directory. */
    protected String projectFileName;
    /** Whether the subclass is running the program. */
    protected boolean isRunState;
    /** Run / stop button. */
    protected ImageView mIvRun;
    /** Return button. */
    protected View mIvReturn;
    /** Overlay over the workspace while a program runs. */
    protected RelativeLayout mRlMo;
    /** Panel telling how a program is built, shown when it does not compile; a tap hides it. */
    protected RelativeLayout mRlTips;
    /** Tip that the robot must get up first. */
    protected View mIvTips2;
    /** Tip telling what starts the program. */
    protected TextView mTvTips3;

    private float mDensity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDensity = getResources().getDisplayMetrics().density;
        projectFileName = getIntent().getStringExtra("fileName");
        if (projectFileName == null || !projectFileName.startsWith("Project")) {
            projectFileName = "Project" + System.currentTimeMillis() + ".xml";
        }

        ScrollView workspaceView = new ScrollView(this);
        LinearLayout blocksLayout = new LinearLayout(this);
        blocksLayout.setOrientation(LinearLayout.VERTICAL);
        workspaceView.addView(blocksLayout);
        mBlocklyActivityHelper = new BlocklyActivityHelper(this, workspaceView, blocksLayout);
        mBlocklyActivityHelper.loadBlockDefinitions(getBlockDefinitionsJsonPaths());
        setContentView(buildContentView(workspaceView));
        mBlocklyActivityHelper.loadWorkspaceFromAppDir(projectFileName);
    }

    @NonNull
    protected abstract String getToolboxContentsXmlPath();

    @NonNull
    protected abstract List<String> getBlockDefinitionsJsonPaths();

    @NonNull
    protected abstract List<String> getGeneratorsJsPaths();

    @NonNull
    protected abstract CodeGenerationRequest.CodeGeneratorCallback getCodeGenerationCallback();

    /** Saves the workspace to projectFileName in the app's files directory. */
    protected void onAutosave() {
        mBlocklyActivityHelper.saveWorkspaceToAppDir(projectFileName);
    }

    /** Generates the program's text and hands it to getCodeGenerationCallback() on the main thread. */
    protected void onRunCode() {
        mBlocklyActivityHelper.requestCodeGeneration(getCodeGenerationCallback());
    }

    public final BlocklyController getController() {
        return mBlocklyActivityHelper.getController();
    }

    /** Registers the listener that gets a tap on a workspace block. */
    public void setBlocklyOnClickListener(Dragger.BlockViewOnClickListener listener) {
        getController().getBlockViewFactory().setBlockClickListener(listener);
    }

    protected void stopRun() {
        isRunState = false;
    }

    /** Back stops a running program before the editor closes. */
    @Override
    public void onBackPressed() {
        if (isRunState) {
            stopRun();
        }
        super.onBackPressed();
    }

    private View buildContentView(ScrollView workspaceView) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new FrameLayout.LayoutParams(match(), match()));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(8), dp(8), dp(8));
        TextView returnButton = label("返回", Color.BLACK, 0xFFE0E0E0);
        mIvReturn = returnButton;
        bar.addView(returnButton);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        mIvRun = new ImageView(this);
        mIvRun.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mIvRun.setBackground(shape(0xFF66BB6A));
        mIvRun.setContentDescription("运行");
        // Starts with the subclass's ready icon, which it sets again after each stop.
        int ready = getResources().getIdentifier("action_btn_turn_kaishi3", "mipmap", getPackageName());
        if (ready != 0) {
            mIvRun.setImageResource(ready);
        }
        bar.addView(mIvRun, new LinearLayout.LayoutParams(dp(56), dp(56)));
        column.addView(bar, new LinearLayout.LayoutParams(match(), ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout body = new LinearLayout(this);
        ScrollView toolboxView = new ScrollView(this);
        toolboxView.setBackgroundColor(0xFFF5F5F5);
        toolboxView.addView(buildToolbox());
        body.addView(toolboxView, new LinearLayout.LayoutParams(0, match(), 1));
        FrameLayout workspaceFrame = new FrameLayout(this);
        workspaceFrame.addView(workspaceView, new FrameLayout.LayoutParams(match(), match()));
        mRlMo = new RelativeLayout(this);
        mRlMo.setBackgroundColor(0x55000000);
        mRlMo.setClickable(true);
        mRlMo.setVisibility(View.GONE);
        workspaceFrame.addView(mRlMo, new FrameLayout.LayoutParams(match(), match()));
        body.addView(workspaceFrame, new LinearLayout.LayoutParams(0, match(), 2));
        column.addView(body, new LinearLayout.LayoutParams(match(), 0, 1));

        mRlTips = new RelativeLayout(this);
        mRlTips.setBackgroundColor(0x99000000);
        mRlTips.setVisibility(View.GONE);
        mRlTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRlTips.setVisibility(View.GONE);
            }
        });
        RelativeLayout.LayoutParams centered = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centered.addRule(RelativeLayout.CENTER_IN_PARENT);
        mRlTips.addView(label("每组积木要接在一个开始块下面，每种开始块只能有一个", Color.BLACK, Color.WHITE), centered);
        root.addView(mRlTips, new FrameLayout.LayoutParams(match(), match()));

        mIvTips2 = label("请先让机器人站起来", Color.BLACK, 0xFFFFEB3B);
        mIvTips2.setVisibility(View.GONE);
        root.addView(mIvTips2, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        mTvTips3 = label("", Color.WHITE, 0xCC000000);
        mTvTips3.setTextSize(20);
        mTvTips3.setVisibility(View.GONE);
        root.addView(mTvTips3, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    /** Category headings and one row per block type; a tap on a row adds that block. */
    private LinearLayout buildToolbox() {
        LinearLayout toolbox = new LinearLayout(this);
        toolbox.setOrientation(LinearLayout.VERTICAL);
        for (String[] entry : mBlocklyActivityHelper.loadToolbox(getToolboxContentsXmlPath())) {
            if ("category".equals(entry[0])) {
                TextView heading = new TextView(this);
                heading.setText(entry[1]);
                heading.setTextColor(0xFF424242);
                heading.setTextSize(18);
                heading.setPadding(dp(8), dp(12), dp(8), dp(4));
                toolbox.addView(heading);
                continue;
            }
            final String type = entry[1];
            TextView row = label(getController().getBlockFactory().obtainBlock(type, null).getLabel(),
                    Color.BLACK, 0xFFFFFFFF);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getController().addBlockFromToolbox(type);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(match(), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(4), dp(2), dp(4), dp(2));
            toolbox.addView(row, params);
        }
        return toolbox;
    }

    private TextView label(String text, int textColor, int backgroundColor) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(textColor);
        view.setTextSize(16);
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        view.setBackground(shape(backgroundColor));
        return view;
    }

    private GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(8));
        return drawable;
    }

    private int dp(int value) {
        return (int) (value * mDensity);
    }

    private static int match() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
