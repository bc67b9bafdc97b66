/*
 * Lists saved program files from the app's private files directory in a four-column grid, with a
 * fixed first entry for creating a new program. onResume broadcasts a read command, rebuilds the
 * list from the directory and refreshes the adapter. Tapping an entry opens ProgrammingActivity
 * with a file name. A long press asks to delete the file, after which a delayed handler message
 * rebuilds the list on the main thread. The return button broadcasts two commands and finishes,
 * the document button opens DocumentActivity, and the static helpers read a file into bytes or a
 * string.
 */
package com.by.happypig.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.by.happypig.R;
import com.by.happypig.utils.CHexConver;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ProgrammSelectActivity extends AppCompatActivity implements MultiItemTypeAdapter.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "ProgrammSelectActivity";
    /**
     * Backing list shared with mAdapter. Index 0 is always the placeholder entry, and real file
     * names start at index 1.
     */
    ArrayList<String> programList = new ArrayList<>();
    private CommonAdapter<String> mAdapter;
    ImageView mReturnGame;
    ImageView mImgDocument;
    RecyclerView mRvProgramList;

    /**
     * Created on the main thread, so message 0 reloads the list and refreshes the grid there.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    initData();
                    mAdapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programm_select);
        ButterKnife.bind(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        byte[] readFileOrder = CHexConver.hexToByteArray("1201");
        Intent mWriteIntent = new Intent("com.by.ble.action.write");
        mWriteIntent.putExtra("text", readFileOrder);
        sendBroadcast(mWriteIntent);
        // Rebuilt on every resume rather than once in onCreate, so files changed while another
        // screen was on top appear on return.
        initData();
        mAdapter.notifyDataSetChanged();
    }

    private void initView() {
        mReturnGame = (ImageView) findViewById(R.id.img_return_game);
        mImgDocument = (ImageView) findViewById(R.id.img_document);
        mRvProgramList = (RecyclerView) findViewById(R.id.rvProgramList);

        mImgDocument.setOnClickListener(this);
        mReturnGame.setOnClickListener(this);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 4); // 布局管理器。
        mRvProgramList.setLayoutManager(layoutManager); // 设置布局管理器
        mRvProgramList.setItemAnimator(new DefaultItemAnimator());
        // convert ignores the item string. Position 0 shows the add icon, and every other cell
        // gets a label numbered by its position, so the numbers follow list order, not file names.
        mAdapter = new CommonAdapter<String>(this, R.layout.item_programme_list_layout, programList) {
            @Override
            protected void convert(ViewHolder holder, String s, int position) {
                if (position == 0) {
                    holder.setImageResource(R.id.ivProjectImage, R.mipmap.program_btn_add);
                    holder.setText(R.id.tvProjectName, "新建程序");
                } else {
                    holder.setImageResource(R.id.ivProjectImage, R.mipmap.program_btn_item);
                    holder.setText(R.id.tvProjectName, "程序" + position);
                }
            }
        };
        mRvProgramList.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this); // 设置Item的单击事件。这样Adapter会处理条目的单击事件并且回调到接口中。
    }

    /**
     * Returns null when the file is missing or unreadable. It decodes with the platform default
     * charset when charsetName is null or blank, and returns an empty string when the charset name
     * is not supported.
     */
    public static String readFile2String(File file, String charsetName) {
        byte[] data = readFile2BytesByStream(file);
        if (data == null) {
            return null;
        } else if (isSpace(charsetName)) {
            return new String(data);
        } else {
            try {
                return new String(data, charsetName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * True for null, empty or all-whitespace strings: a string of spaces counts as blank, while
     * one containing any letter does not.
     */
    private static boolean isSpace(String s) {
        if (s == null) return true;
        for (int i = 0, len = s.length(); i < len; ++i) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Null for a null or nonexistent file, or if opening fails. Otherwise it returns the result of
     * is2Bytes, which is also null on a read error.
     */
    public static byte[] readFile2BytesByStream(File file) {
        byte[] bytes = null;
        if (isFileExists(file)) {
            try {
                bytes = is2Bytes(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return bytes;

    }


    private static boolean isFileExists(File file) {
        return file != null && file.exists();
    }


    /**
     * Copies the stream in 8192-byte chunks until read returns -1; a 20000-byte file takes reads
     * of 8192, 8192 and 3616 bytes. data is assigned only after the loop, so a read error yields
     * null rather than partial bytes, and the finally block closes the stream either way.
     */
    private static byte[] is2Bytes(InputStream is) {

        ByteArrayOutputStream os = null;
        byte[] data = null;
        if (is != null) {
            try {
                os = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int len;
                while ((len = is.read(b, 0, b.length)) != -1) {
                    os.write(b, 0, len);
                }
                data = os.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (os != null) os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return data;
    }

    private void initData() {
        // Cleared first because this runs on every resume and after each deletion; without it the
        // entries would repeat.
        programList.clear();
        File file = this.getFilesDir();
        File[] files = file.listFiles();
        // Added before the files so it lands at index 0, which convert and both click handlers
        // treat as the new-program entry.
        programList.add("新建工程");
        for (File f : files) {
            Log.e(TAG, "onCreate: files.getName() = " + f.getName());
            // Only names starting with "Project" are listed. The order follows listFiles, which
            // guarantees no sorting.
            if (f.getName().startsWith("Project")) {
                programList.add(f.getName());
                String path = f.getPath();
                Log.e(TAG, "initData: path = " + path);
            }
        }
    }


    private void showDialog(File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示!").setMessage("是否删除该程序！").setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Deletion runs in the dialog callback, and the message sent 200 ms later then
                // rebuilds the list from disk.
                file.delete();
                mHandler.sendEmptyMessageDelayed(0, 200);
            }
        }).setNegativeButton("取消", null);

        AlertDialog dlg = builder.create();
        // The back key can dismiss the dialog, but a touch outside it cannot.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
        Intent intent = new Intent(this, ProgrammingActivity.class);
        // Position 0 is the placeholder, so a fixed file name is passed instead of a list entry.
        if (position > 0) {
            String s = programList.get(position);
            Log.e(TAG, "onItemClick:fileName = " + s);
            intent.putExtra("fileName", s);
        }else {
            intent.putExtra("fileName", "123.xml");
        }
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
        if (position > 0) {
            String projectName = programList.get(position);
            // The file is found again by exact name match in the directory, so a name that is no
            // longer present shows no dialog.
            File file = this.getFilesDir();
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().equals(projectName)) {
                    showDialog(files[i]);
                }
            }
        }
        // Returning true marks the long press as handled for every position, including the
        // placeholder.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_return_game:
                //发送离开编程界面符
                byte[] sendOrder = CHexConver.hexToByteArray("1202");
                Intent mWriteIntent = new Intent("com.by.ble.action.write");
                mWriteIntent.putExtra("text", sendOrder);
                sendBroadcast(mWriteIntent);

                byte[] sendOrder2 = new byte[2];
                sendOrder2[0] = 0x01;
                // The int 0xF2 (242) narrows to the byte -14, which has the same bit pattern.
                sendOrder2[1] = (byte) Integer.valueOf(0xF2).intValue();
                Intent writeIntent = new Intent("com.by.ble.action.write");
                writeIntent.putExtra("text", sendOrder2);
                sendBroadcast(writeIntent);
                finish();
                break;
            case R.id.img_document:
                Intent intent1 = new Intent(this, DocumentActivity.class);
                startActivity(intent1);
                break;
        }
    }
}
