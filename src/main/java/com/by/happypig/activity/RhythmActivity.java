/*
 * Runs a rhythm game screen that drives an external device by broadcasting byte commands on the
 * "com.by.ble.action.write" action. Picking one of ten song buttons parses that song's
 * comma-separated rhythm string from the game_music array into rhythmList, sends the first note
 * with the current tone, and opens a popup with tone and show controls. A receiver registered in
 * onResume listens for device replies and, on a 0x05/0xbb reply, advances rhythmIndex cyclically
 * and sends the next note. rhythmList, rhythmIndex, toneByte, musicByte and isShowing are shared
 * between the click handlers, the popup and the receiver, and all run on the main thread.
 */
package com.by.happypig.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 说明:音乐节奏游戏
 */
public class RhythmActivity extends AppCompatActivity implements View.OnClickListener {
	/*10首歌曲*/
	@BindView(R.id.btn_game_1)
	Button btnGame1;
	@BindView(R.id.btn_game_2)
	Button btnGame2;
	@BindView(R.id.btn_game_3)
	Button btnGame3;
	@BindView(R.id.btn_game_4)
	Button btnGame4;
	@BindView(R.id.btn_game_5)
	Button btnGame5;
	@BindView(R.id.btn_game_6)
	Button btnGame6;
	@BindView(R.id.btn_game_7)
	Button btnGame7;
	@BindView(R.id.btn_game_8)
	Button btnGame8;
	@BindView(R.id.btn_game_9)
	Button btnGame9;
	@BindView(R.id.btn_game_10)
	Button btnGame10;

	/*返回键*/
	@BindView(R.id.img_return_game)
	ImageView imgReturnGame;

	/*音色*/
	private byte toneByte = 1;

	/*歌曲*/
	private byte musicByte = 1;

	/*显示时音色*/
	private byte toneShowByte = (byte) Integer.valueOf(8).intValue();

	/**
	 * Show/stop button inside the current popup; null until the first popup is built, which is why
	 * other code checks it before changing its background.
	 */
	private Button musicShow;

	/**
	 * Whether the show command is active; it decides which of the two commands the show button
	 * sends, and is reset on song change, tone change and a 0x05/0xcc reply.
	 */
	private boolean isShowing;

	/**
	 * Rhythm values of the selected song, rebuilt by stringToInt on each song pick; index 0 is
	 * sent first and later entries are sent one per device acknowledgement.
	 */
	private ArrayList<Integer> rhythmList;

	/**
	 * Position in rhythmList of the note last sent; reset to 0 whenever a song or tone is chosen.
	 */
	private int rhythmIndex;

	/**
	 * Only one popup is kept: showPopupWindow dismisses the previous one before building a new
	 * one.
	 */
	private PopupWindow mPopWindow;

	/**
	 * Screen density, used to turn the popup's 370 dp width into pixels.
	 */
	private float scale;

	/**
	 * Tone buttons 1 to 5 live in the popup layout, so they are re-looked-up each time a popup is
	 * built and stay null before the first one.
	 */
	private Button btnTone1;

	private Button btnTone2;

	private Button btnTone3;

	private Button btnTone4;

	private Button btnTone5;

	/**
	 * Held so onPause can unregister exactly the receiver that onResume registered.
	 */
	private BroadcastReceiver broadcastReceiver;

	/**
	 * 选中的音色
	 */
	private int btnTone = 1;

	/**
	 * One rhythm string per song, indexed by the number each song button passes to getRhythmList.
	 */
	private String[] musicList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		ButterKnife.bind(this);
		scale = getResources().getDisplayMetrics().density;
		// Loaded once here; getRhythmList reads from it on every song click.
		musicList = getResources().getStringArray(R.array.game_music);
	}

	/**
	 * Replaces rhythmList with the parsed rhythm of song i; when the array is empty rhythmList
	 * keeps its old value.
	 */
	private void getRhythmList(int i) {
		if (musicList.length > 0) {
			String music = musicList[i];
			stringToInt(music);
		}

	}

	/**
	 * Handles both the ButterKnife-bound song and return buttons and, since the popup registers
	 * this activity as their listener, the popup's show, return and tone buttons.
	 */
	@OnClick({R.id.btn_game_1, R.id.btn_game_2, R.id.btn_game_3, R.id.btn_game_4, R.id.btn_game_5,
			R.id.btn_game_6, R.id.img_return_game, R.id.btn_game_7, R.id.btn_game_8, R.id.btn_game_9,R.id.btn_game_10})
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_game_1:/*星 音乐*/
				clearBtnClick();
				btnGame1.setBackgroundResource(R.mipmap.music_btn_xiao2_click);
				// Each song case passes the same number to getRhythmList and to musicByte, e.g.
				// button 2 loads musicList[6] and sets musicByte to 6, so the rhythm and the song
				// id sent by the show command match.
				getRhythmList(0);
				showPopupWindow();
				// musicByte is set after showPopupWindow, so the first note write uses only
				// toneByte and the rhythm value, not the song id.
				musicByte = Byte.valueOf("0");
				break;
			case R.id.btn_game_2:/*生日*/
				clearBtnClick();
				getRhythmList(6);
				btnGame2.setBackgroundResource(R.mipmap.music_btn_sheng_click);
				showPopupWindow();
				musicByte = Byte.valueOf("6");
				break;
			case R.id.btn_game_3:
				clearBtnClick();
				getRhythmList(1);
				btnGame3.setBackgroundResource(R.mipmap.music_btn_yang_click);
				showPopupWindow();
				musicByte = Byte.valueOf("1");
				break;
			case R.id.btn_game_4:/*粉刷匠*/
				clearBtnClick();
				getRhythmList(8);
				btnGame4.setBackgroundResource(R.mipmap.music_btn_fen_click);
				showPopupWindow();
				musicByte = Byte.valueOf("8");
				break;
			case R.id.btn_game_5:/*铃儿声响*/
				clearBtnClick();
				getRhythmList(2);
				btnGame5.setBackgroundResource(R.mipmap.music_btn_ling_click);
				showPopupWindow();
				musicByte = Byte.valueOf("2");
				break;
			case R.id.btn_game_6:/*欢乐歌*/
				clearBtnClick();
				getRhythmList(9);
				btnGame6.setBackgroundResource(R.mipmap.music_btn_huan_click);
				showPopupWindow();
				musicByte = Byte.valueOf("9");
				break;
			case R.id.btn_game_7:
				clearBtnClick();
				getRhythmList(3);
				btnGame7.setBackgroundResource(R.mipmap.music_btn_shang_click);
				showPopupWindow();
				musicByte = Byte.valueOf("3");
				break;
			case R.id.btn_game_8:/*凉凉*/
				clearBtnClick();
				getRhythmList(7);
				btnGame8.setBackgroundResource(R.mipmap.music_btn_liang_click);
				showPopupWindow();
				musicByte = Byte.valueOf("7");
				break;
			case R.id.btn_game_9:/*骏马奔驰*/
				clearBtnClick();
				getRhythmList(4);
				btnGame9.setBackgroundResource(R.mipmap.music_btn_ma_click);
				showPopupWindow();
				musicByte = Byte.valueOf("4");
				break;
			case R.id.btn_game_10:/*老鼠爱大米*/
				clearBtnClick();
				getRhythmList(5);
				btnGame10.setBackgroundResource(R.mipmap.music_btn_lao_click);
				showPopupWindow();
				musicByte = Byte.valueOf("5");
				break;
			case R.id.btn_show:/*显示歌词*/
				if (isShowing) {/*停止显示*/
					// A two-byte write with no song id; the start branch below instead sends the
					// tone's display byte and the selected song.
					byte[] show = {0x05, 22};
					Intent write = new Intent("com.by.ble.action.write");
					write.putExtra("text", show);
					sendBroadcast(write);
					isShowing = false;
					musicShow.setBackgroundResource(R.drawable.btn_game_show);
				} else {

					isShowing = true;
					Intent write = new Intent("com.by.ble.action.write");
					// Uses toneShowByte, the display counterpart of the tone (8 to 12 for tones 1
					// to 5), not toneByte.
					byte send[] = {0x05, toneShowByte, musicByte};
					write.putExtra("text", send);
					sendBroadcast(write);
					musicShow.setBackgroundResource(R.drawable.btn_game_stop);
				}
				break;
			case R.id.btn_return:
				// Only resets the song buttons and closes the popup; rhythmList and the selected
				// tone are kept.
				clearBtnClick();
				mPopWindow.dismiss();
				break;
			case R.id.btn_tone_1:/*钢琴*/
				// Each tone case sets toneByte to 1 to 5, toneShowByte to 8 to 12 and broadcasts
				// 15 to 19 at once through previousShow, before clearToneBtnClick sends the
				// restarted rhythm.
				toneByte = 1;
				toneShowByte = Byte.valueOf("8");
				previousShow(15);
				clearToneBtnClick(1);
				break;
			case R.id.btn_tone_2:/*音乐盒*/
				toneByte = 2;
				toneShowByte = Byte.valueOf("9");
				previousShow(16);
				clearToneBtnClick(2);
				break;
			case R.id.btn_tone_3:/*电子琴*/
				toneByte = 3;
				toneShowByte = Byte.valueOf("10");
				previousShow(17);
				clearToneBtnClick(3);
				break;
			case R.id.btn_tone_4:/*吉他*/
				toneByte = 4;
				toneShowByte = Byte.valueOf("11");
				previousShow(18);
				clearToneBtnClick(4);
				break;
			case R.id.btn_tone_5:/*弦乐*/
				toneByte = 5;
				toneShowByte = Byte.valueOf("12");
				previousShow(19);
				clearToneBtnClick(5);
				break;
			case R.id.img_return_game:
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * 还原toneBtn颜色
	 */
	private void clearToneBtnClick(int i) {
		// Remembered so the next popup built by showPopupWindow highlights the same tone.
		btnTone = i;
		btnTone1.setBackgroundResource(R.drawable.btn_game_piano);
		btnTone2.setBackgroundResource(R.drawable.btn_game_box);
		btnTone3.setBackgroundResource(R.drawable.btn_game_electronic_organ);
		btnTone4.setBackgroundResource(R.drawable.btn_game_guitar);
		btnTone5.setBackgroundResource(R.drawable.btn_game_string);
		// Changing tone cancels any running show, so the show button is returned to its start
		// image.
		isShowing = false;
		if (musicShow != null) {
			musicShow.setBackgroundResource(R.drawable.btn_game_show);
		}
		switch (i) {
			case 1:
				btnTone1.setBackgroundResource(R.mipmap.music_btn_piano_click);
				break;
			case 2:
				btnTone2.setBackgroundResource(R.mipmap.music_btn_music_box_click);
				break;
			case 3:
				btnTone3.setBackgroundResource(R.mipmap.music_btn_electronic_organ_click);
				break;
			case 4:
				btnTone4.setBackgroundResource(R.mipmap.music_btn_cuitar_click);
				break;
			case 5:
				btnTone5.setBackgroundResource(R.mipmap.music_btn_string_click);
				break;
		}

		/*切换音色*/
		rhythmIndex = 0;
		// Restarts the song from its first note with the new tone; rhythmList is set here because
		// tone buttons only exist after a song has been picked.
		byte[] tone = {0x05, toneByte, (byte) rhythmList.get(0).intValue()};
		final Intent write = new Intent("com.by.ble.action.write");
		write.putExtra("text", tone);
		// Delayed by 20 ms, so this write goes out after the previousShow broadcast made earlier
		// in the same click, with a gap between the two.
		btnTone1.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendBroadcast(write);
			}
		}, 20L);
	}

	/**
	 * Puts every song button back to its normal image so only the one the caller sets next is
	 * highlighted.
	 */
	private void clearBtnClick() {
		btnGame1.setBackgroundResource(R.drawable.btn_game_xingxing);
		btnGame2.setBackgroundResource(R.drawable.btn_game_birthday);
		btnGame3.setBackgroundResource(R.drawable.btn_game_yang);
		btnGame4.setBackgroundResource(R.drawable.btn_game_fen);
		btnGame5.setBackgroundResource(R.drawable.btn_game_ling);
		btnGame6.setBackgroundResource(R.drawable.btn_game_huan);
		btnGame7.setBackgroundResource(R.drawable.btn_game_shang);
		btnGame8.setBackgroundResource(R.drawable.btn_game_liang);
		btnGame9.setBackgroundResource(R.drawable.btn_game_ma);
		btnGame10.setBackgroundResource(R.drawable.btn_game_lao);
	}

	/**
	 * 发送音色显示指令
	 *
	 * @param toneShow 音色显示
	 */
	private void previousShow(int toneShow) {
		// Sends a two-byte 0x05 command whose second byte is toneShow cast to byte, e.g. 17
		// becomes 0x11.
		byte[] showTone = {0x05, (byte) Integer.valueOf(toneShow).intValue()};
		final Intent intentShow = new Intent("com.by.ble.action.write");
		intentShow.putExtra("text", showTone);
		sendBroadcast(intentShow);
	}

	/**
	 * 把节奏String转List
	 *
	 * @param rhythm 节奏
	 */
	public void stringToInt(String rhythm) {
		// length and arr are not used in building the list; the result comes only from the
		// tokenizer.
		int length = rhythm.length();
		int[] arr = new int[length];
		StringTokenizer st = new StringTokenizer(rhythm, ",");/*使用“,"分隔*/
		// A new list each call, so a song's values never mix with the previous song's.
		rhythmList = new ArrayList<>();/*音乐节奏*/
		while (st.hasMoreElements()) {
			// StringTokenizer skips empty tokens, so "3,,5" yields 3 and 5; a token that is not a
			// plain integer, such as " 5", makes Integer.valueOf throw NumberFormatException.
			Integer in = Integer.valueOf(st.nextToken());/*转为int*/
			rhythmList.add(in);
		}
	}

	@Override
	protected void onPause() {
		/*取消注册*/
		if (broadcastReceiver != null) {
			// Set to null after unregistering so a second onPause does not unregister it again.
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		/*离开游戏*/
		byte[] exit_game = {0x05, (byte) Integer.valueOf(25).intValue()};/*25*/
		// Sent in onStop on every stop, including when the app only goes to the background.
		Intent intent = new Intent("com.by.ble.action.write");
		intent.putExtra("text", exit_game);
		sendBroadcast(intent);
		// Clears the keep-screen-on flag that showPopupWindow set on the same view.
		btnGame1.setKeepScreenOn(false);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		/*进入游戏*/
		byte[] into_game = {0x05, (byte) Integer.valueOf(23).intValue()};/*23*/
		Intent intent = new Intent("com.by.ble.action.write");
		intent.putExtra("text", into_game);
		sendBroadcast(intent);
		// A new receiver is built on every resume, which pairs with the unregistration in onPause.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				switch (intent.getAction()) {
					case "com.by.ble.action.read.success":
						byte[] read = intent.getByteArrayExtra("read");/*设备反馈的数据*/
						// Replies shorter than two bytes are ignored, since both the first and
						// second byte are read below.
						if (read == null || read.length < 2) {
							break;
						}
						/*指令集5*/
						if (Integer.toHexString(read[0] & 0x000000FF).equals("5")) {
							// Masking with 0xFF gives the unsigned value, so a byte of 0xBB (-69
							// signed) becomes 187 and hex "bb".
							String s = Integer.toHexString(read[1] & 0x000000FF);
							if (s.equals("bb")) {
								if (rhythmList != null && rhythmList.size() > 0) {
									// Cycles through the song: with three values, index 2 becomes
									// 3, which wraps to 0, so the sequence starts over.
									rhythmIndex = rhythmIndex + 1;
									if (rhythmIndex >= rhythmList.size()) {
										rhythmIndex = 0;
									}
									byte[] showBtn = {0x05, toneByte, (byte) rhythmList.get(rhythmIndex).intValue()};
									Intent intent1 = new Intent("com.by.ble.action.write");
									intent1.putExtra("text", showBtn);
									sendBroadcast(intent1);
								}
							}

							// A 0x05/0xcc reply ends the show state from the device side and
							// resets the button image.
							if (s.equals("cc")) {
								isShowing = false;
								if (musicShow != null) {
									musicShow.setBackgroundResource(R.drawable.btn_game_show);
								}
							}
						}
						break;
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.by.ble.action.read.success");
		// Only broadcasters holding the BaseApplication.BLE_PERMISSION permission can deliver to
		// this receiver.
		registerReceiver(broadcastReceiver, filter, BaseApplication.BLE_PERMISSION, null);
	}

	/**
	 * 显示PopupWindow
	 */
	private void showPopupWindow() {
		// Kept on until onStop clears it.
		btnGame1.setKeepScreenOn(true);/*屏幕不灭*/
		isShowing = false;
		rhythmIndex = 0;
		// Requires rhythmList to be non-empty; get(0) throws if the song string gave no values.
		byte[] send = {0x05, toneByte, (byte) rhythmList.get(rhythmIndex).intValue()};
		Intent intent = new Intent("com.by.ble.action.write");
		intent.putExtra("text", send);
		sendBroadcast(intent);

		/*关闭PopWindow*/
		if (mPopWindow != null) {
			// Dismissing and nulling first means only the new popup is referenced afterwards.
			mPopWindow.dismiss();
			mPopWindow = null;
		}

		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		wm.getDefaultDisplay().getHeight();

		View contentView = getLayoutInflater().inflate(R.layout.game_popup, null);
		// Width is 370 dp in pixels, e.g. 740 px at density 2.0; height fills the parent.
		mPopWindow = new PopupWindow(contentView, (int) (370 * scale), ViewGroup.LayoutParams.MATCH_PARENT, true);

		// The constructor's focusable flag is switched off here, and outside touches are allowed,
		// so touches can still reach the activity behind the popup.
		mPopWindow.setFocusable(false);
		mPopWindow.setTouchable(true);
		mPopWindow.setOutsideTouchable(true);

		ImageView musicImage = (ImageView) contentView.findViewById(R.id.img_music);
		TranslateAnimation translateAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.translate_hand);
		musicImage.startAnimation(translateAnimation);

		musicShow = (Button) contentView.findViewById(R.id.btn_show);
		TextView musicReturn = (TextView) contentView.findViewById(R.id.btn_return);
		musicImage.setOnClickListener(this);
		musicShow.setOnClickListener(this);
		musicReturn.setOnClickListener(this);

		/*音色*/
		btnTone1 = (Button) contentView.findViewById(R.id.btn_tone_1);
		btnTone2 = (Button) contentView.findViewById(R.id.btn_tone_2);
		btnTone3 = (Button) contentView.findViewById(R.id.btn_tone_3);
		btnTone4 = (Button) contentView.findViewById(R.id.btn_tone_4);
		btnTone5 = (Button) contentView.findViewById(R.id.btn_tone_5);
		btnTone1.setOnClickListener(this);
		btnTone2.setOnClickListener(this);
		btnTone3.setOnClickListener(this);
		btnTone4.setOnClickListener(this);
		btnTone5.setOnClickListener(this);

		// Restores the highlight for the tone chosen in an earlier popup, since these buttons are
		// freshly inflated.
		switch (btnTone) {
			case 1:
				btnTone1.setBackgroundResource(R.mipmap.music_btn_piano_click);
				break;
			case 2:
				btnTone2.setBackgroundResource(R.mipmap.music_btn_music_box_click);
				break;
			case 3:
				btnTone3.setBackgroundResource(R.mipmap.music_btn_electronic_organ_click);
				break;
			case 4:
				btnTone4.setBackgroundResource(R.mipmap.music_btn_cuitar_click);
				break;
			case 5:
				btnTone5.setBackgroundResource(R.mipmap.music_btn_string_click);
				break;
		}

		// Anchored to the activity window through btnGame1 at the bottom, with an x offset of half
		// the screen width.
		mPopWindow.showAtLocation(btnGame1, Gravity.BOTTOM, width / 2, 0);
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the popup from outliving its window when the activity is destroyed
		// while it is open.
		if (mPopWindow != null) {
			mPopWindow.dismiss();
		}
		super.onDestroy();
	}
}
