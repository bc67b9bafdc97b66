/*
 * Wires the programming screen's layout into a ProgrammeActivity instance. The constructor looks
 * up each required view in the source hierarchy and stores it in the matching field of the target.
 * For nine of those views it also installs a click listener that forwards to target.onClick. It
 * keeps its own references to those nine clickable views so that unbind can detach their listeners
 * after nulling every target field. The constructor runs once on the UI thread before unbind, and
 * unbind may run only once, since it clears target and a second call throws.
 */
package com.by.happypig.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.by.happypig.R;

public class ProgrammeActivity_ViewBinding<T extends ProgrammeActivity> implements Unbinder {
  /**
   * The activity whose fields are filled in; unbind sets it to null, which is how a repeated
   * unbind is detected.
   */
  protected T target;

  /**
   * This and the following View fields each hold a clickable view found in the constructor. They
   * are kept so unbind can remove each listener without going through target fields it has already
   * nulled.
   */
  private View programmingBtnRecordsView;

  private View programmingBtnCancelView;

  private View programmingBtnMusicView;

  private View programmingBtnPlayView;

  private View programmingBtnFileView;

  private View imgReturnGameView;

  private View programmingBtnRollView;

  private View programmingBtnHintView;

  private View programmingRelativeBgView;

  @UiThread
  public ProgrammeActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.programming_btn_records, "field 'btnRecords' and method 'onClick'");
    // castView checks the found view against the declared type, here ImageView, before assigning
    // it to the activity's field.
    target.btnRecords = Utils.castView(view, R.id.programming_btn_records, "field 'btnRecords'", ImageView.class);
    programmingBtnRecordsView = view;
    // DebouncingOnClickListener drops a click that arrives before an earlier debounced click has
    // been handled, so a quick double tap reaches onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All bound views share one handler on the activity, which tells them apart by the view
        // passed in.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.programming_btn_cancel, "field 'btnCancel' and method 'onClick'");
    target.btnCancel = Utils.castView(view, R.id.programming_btn_cancel, "field 'btnCancel'", ImageView.class);
    programmingBtnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.programming_btn_music, "field 'btnMusic' and method 'onClick'");
    target.btnMusic = Utils.castView(view, R.id.programming_btn_music, "field 'btnMusic'", ImageView.class);
    programmingBtnMusicView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.programming_btn_play, "field 'btnPlay' and method 'onClick'");
    target.btnPlay = Utils.castView(view, R.id.programming_btn_play, "field 'btnPlay'", ImageView.class);
    programmingBtnPlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.programming_btn_file, "field 'btnFile' and method 'onClick'");
    target.btnFile = Utils.castView(view, R.id.programming_btn_file, "field 'btnFile'", ImageView.class);
    programmingBtnFileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The two recycler views are only assigned: they have no click binding, so no field of this
    // class keeps them.
    target.actionRecyclerView = Utils.findRequiredViewAsType(source, R.id.action_recycler_view, "field 'actionRecyclerView'", RecyclerView.class);
    target.chooseRecyclerView = Utils.findRequiredViewAsType(source, R.id.choose_recycler_view, "field 'chooseRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.img_return_game, "field 'imgReturnGame' and method 'onClick'");
    target.imgReturnGame = Utils.castView(view, R.id.img_return_game, "field 'imgReturnGame'", ImageView.class);
    imgReturnGameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.programming_btn_roll, "field 'programmingBtnRoll' and method 'onClick'");
    target.programmingBtnRoll = Utils.castView(view, R.id.programming_btn_roll, "field 'programmingBtnRoll'", ImageView.class);
    programmingBtnRollView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.programming_btn_hint, "field 'programmingBtnHint' and method 'onClick'");
    target.programmingBtnHint = Utils.castView(view, R.id.programming_btn_hint, "field 'programmingBtnHint'", ImageView.class);
    programmingBtnHintView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.programming_relative_bg, "field 'programmingRelativeBg' and method 'onClick'");
    // Unlike the other clickable views, this one is cast as a RelativeLayout; its taps still go to
    // the same onClick as the buttons.
    target.programmingRelativeBg = Utils.castView(view, R.id.programming_relative_bg, "field 'programmingRelativeBg'", RelativeLayout.class);
    programmingRelativeBgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The six hint images are looked up and typed in one step and get no listener, so unbind only
    // has to null them on the target.
    target.btnPlayHint = Utils.findRequiredViewAsType(source, R.id.programming_btn_play_hint, "field 'btnPlayHint'", ImageView.class);
    target.btnCancelyHint = Utils.findRequiredViewAsType(source, R.id.programming_btn_cancely_hint, "field 'btnCancelyHint'", ImageView.class);
    target.btnRecordsyHint = Utils.findRequiredViewAsType(source, R.id.programming_btn_recordsy_hint, "field 'btnRecordsyHint'", ImageView.class);
    target.btnMusicyHint = Utils.findRequiredViewAsType(source, R.id.programming_btn_musicy_hint, "field 'btnMusicyHint'", ImageView.class);
    target.btnFileHint = Utils.findRequiredViewAsType(source, R.id.programming_btn_file_hint, "field 'btnFileHint'", ImageView.class);
    target.programmingBtnFoodHint = Utils.findRequiredViewAsType(source, R.id.programming_btn_food_hint, "field 'programmingBtnFoodHint'", ImageView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    // Reading target into a local first lets the null check catch a second unbind before any field
    // is touched.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the activity's view fields lets the view tree be released even while the activity
    // object itself is still referenced.
    target.btnRecords = null;
    target.btnCancel = null;
    target.btnMusic = null;
    target.btnPlay = null;
    target.btnFile = null;
    target.actionRecyclerView = null;
    target.chooseRecyclerView = null;
    target.imgReturnGame = null;
    target.programmingBtnRoll = null;
    target.programmingBtnHint = null;
    target.programmingRelativeBg = null;
    target.btnPlayHint = null;
    target.btnCancelyHint = null;
    target.btnRecordsyHint = null;
    target.btnMusicyHint = null;
    target.btnFileHint = null;
    target.programmingBtnFoodHint = null;

    // Each anonymous listener captures target, so the listener is removed before the stored view
    // reference is dropped.
    programmingBtnRecordsView.setOnClickListener(null);
    programmingBtnRecordsView = null;
    programmingBtnCancelView.setOnClickListener(null);
    programmingBtnCancelView = null;
    programmingBtnMusicView.setOnClickListener(null);
    programmingBtnMusicView = null;
    programmingBtnPlayView.setOnClickListener(null);
    programmingBtnPlayView = null;
    programmingBtnFileView.setOnClickListener(null);
    programmingBtnFileView = null;
    imgReturnGameView.setOnClickListener(null);
    imgReturnGameView = null;
    programmingBtnRollView.setOnClickListener(null);
    programmingBtnRollView = null;
    programmingBtnHintView.setOnClickListener(null);
    programmingBtnHintView = null;
    programmingRelativeBgView.setOnClickListener(null);
    programmingRelativeBgView = null;

    // Clearing target last marks this binding as used; a later unbind then throws at the check
    // above.
    this.target = null;
  }
}
