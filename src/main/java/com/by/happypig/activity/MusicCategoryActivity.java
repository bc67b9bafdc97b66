/*
 * Shows a fixed set of six story categories in a three-column grid. Tapping one stores its name
 * and id on the BaseApplication singleton and opens MusicActivity without extras, so the selection
 * travels only through that shared state. Each time the screen resumes it broadcasts a two-byte
 * command on the write action, and the return button broadcasts a different one before finishing.
 */
package com.by.happypig.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;
import com.by.happypig.adapter.StoryAdapter;
import com.by.happypig.bean.StoryCategory;
import com.by.happypig.utils.CHexConver;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

public class MusicCategoryActivity extends AppCompatActivity implements BaseQuickAdapter.OnItemClickListener {

    @BindView(R.id.music_recycler_view)
    RecyclerView musicRecyclerView;
    @BindView(R.id.music_return)
    ImageView musicReturn;
    /**
     * Filled once in onCreate. Click positions index directly into it, so the adapter must show it
     * in the same order.
     */
    private List<StoryCategory> mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_category);
        ButterKnife.bind(this);
        // initData must run before initView, because initView hands mList to the adapter.
        initData();
        initView();
    }

    private void initData() {
        mList = new ArrayList<>();
        // The first argument is the id that is stored for the next screen when this category is
        // tapped.
        mList.add(new StoryCategory(1, "经典故事"));
        mList.add(new StoryCategory(2, "中文儿歌"));
        mList.add(new StoryCategory(3, "外文儿歌"));
        mList.add(new StoryCategory(4, "习惯性格"));
        mList.add(new StoryCategory(5, "国学"));
        mList.add(new StoryCategory(6, "百科"));
    }

    private void initView() {
        musicRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        StoryAdapter mAdapter = new StoryAdapter(R.layout.item_story, mList);
        musicRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (mList != null) {
            // position comes from the adapter built over this same list, so it stays in range.
            StoryCategory storyCategory = mList.get(position);
            String name = storyCategory.getName();
            // Both values are set before startActivity so they are already in place when the next
            // screen is created.
            BaseApplication.getInstance().setCategoryName(name);
            int id = storyCategory.getId();
            BaseApplication.getInstance().setCategoryId(id);
            Intent intent = new Intent(MusicCategoryActivity.this, MusicActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //发送进入音乐名称界面符
        byte[] startOrder = CHexConver.hexToByteArray("06f1");
        Intent mWriteIntent = new Intent("com.by.ble.action.write");
        mWriteIntent.putExtra("text", startOrder);
        MusicCategoryActivity.this.sendBroadcast(mWriteIntent);
    }

    @OnClick(R.id.music_return)
    public void onClick() {
        //退出音乐目录界面
        byte[] endOrder = CHexConver.hexToByteArray("06f2");
        // Sent before finish so the command is broadcast while the activity is still closing.
        Intent mWriteIntent = new Intent("com.by.ble.action.write");
        mWriteIntent.putExtra("text", endOrder);
        MusicCategoryActivity.this.sendBroadcast(mWriteIntent);
        finish();
    }
}
