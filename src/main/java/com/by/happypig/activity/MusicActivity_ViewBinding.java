/*
 * Connects a MusicActivity instance to the views of its inflated layout. The constructor looks up
 * each required view by id and stores it in the activity's fields. For five image buttons it also
 * installs a debounced click listener that forwards to the activity's onClick, and it keeps its
 * own reference to each of those views. unbind clears every field the constructor set, detaches
 * those listeners and drops the target, so a second call throws.
 */
package com.by.happypig.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.by.happypig.R;
import com.by.happypig.view.AlwaysMarqueeTextView;

public class MusicActivity_ViewBinding<T extends MusicActivity> implements Unbinder {
  /**
   * The activity whose fields are filled. unbind sets it to null, and that null is how a repeated
   * unbind is detected.
   */
  protected T target;

  /**
   * Held only so unbind can remove the click listener. The same holds for the four View fields
   * below.
   */
  private View musicReturnView;

  private View previousMusicView;

  private View playMusicView;

  private View nextMusicView;

  private View imgDownloadedView;

  @UiThread
  public MusicActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from source or the view is not a
    // RecyclerView, so a layout missing any of these ids fails at bind time.
    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.story_list_recycler, "field 'mRecycler'", RecyclerView.class);
    View view;
    // Clickable views are first fetched as plain View and then cast, so one reference serves both
    // the typed field and the listener bookkeeping.
    view = Utils.findRequiredView(source, R.id.music_return, "field 'musicReturn' and method 'onClick'");
    target.musicReturn = Utils.castView(view, R.id.music_return, "field 'musicReturn'", ImageView.class);
    musicReturnView = view;
    // DebouncingOnClickListener ignores repeat clicks on any debounced view until the main thread
    // has handled the first, so a quick double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All five buttons share this single handler, so the activity must tell them apart by the
        // id of p0.
        target.onClick(p0);
      }
    });
    target.beginMusic = Utils.findRequiredViewAsType(source, R.id.begin_music, "field 'beginMusic'", TextView.class);
    target.progressMusic = Utils.findRequiredViewAsType(source, R.id.progress_music, "field 'progressMusic'", SeekBar.class);
    target.endMusic = Utils.findRequiredViewAsType(source, R.id.end_music, "field 'endMusic'", TextView.class);
    view = Utils.findRequiredView(source, R.id.previous_music, "field 'previousMusic' and method 'onClick'");
    target.previousMusic = Utils.castView(view, R.id.previous_music, "field 'previousMusic'", ImageView.class);
    previousMusicView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.play_music, "field 'playMusic' and method 'onClick'");
    target.playMusic = Utils.castView(view, R.id.play_music, "field 'playMusic'", ImageView.class);
    playMusicView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.next_music, "field 'nextMusic' and method 'onClick'");
    target.nextMusic = Utils.castView(view, R.id.next_music, "field 'nextMusic'", ImageView.class);
    nextMusicView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.musicVolumeS = Utils.findRequiredViewAsType(source, R.id.music_volume_s, "field 'musicVolumeS'", ImageView.class);
    target.volumeMusic = Utils.findRequiredViewAsType(source, R.id.volume_music, "field 'volumeMusic'", SeekBar.class);
    target.musicVolumeE = Utils.findRequiredViewAsType(source, R.id.music_volume_e, "field 'musicVolumeE'", ImageView.class);
    target.txtMusicCategory = Utils.findRequiredViewAsType(source, R.id.txt_music_category, "field 'txtMusicCategory'", TextView.class);
    // The name label in the layout must be an AlwaysMarqueeTextView, not just any TextView, or the
    // cast fails.
    target.txtMusicName = Utils.findRequiredViewAsType(source, R.id.txt_music_name, "field 'txtMusicName'", AlwaysMarqueeTextView.class);
    view = Utils.findRequiredView(source, R.id.img_downloaded, "field 'imgDownloaded' and method 'onClick'");
    target.imgDownloaded = Utils.castView(view, R.id.img_downloaded, "field 'imgDownloaded'", ImageView.class);
    imgDownloadedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copied to a local so the null check and the clearing below act on one reference.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRecycler = null;
    target.musicReturn = null;
    target.beginMusic = null;
    target.progressMusic = null;
    target.endMusic = null;
    target.previousMusic = null;
    target.playMusic = null;
    target.nextMusic = null;
    target.musicVolumeS = null;
    target.volumeMusic = null;
    target.musicVolumeE = null;
    target.txtMusicCategory = null;
    target.txtMusicName = null;
    target.imgDownloaded = null;

    // The anonymous listeners capture target, so removing them stops the views from keeping the
    // activity reachable.
    musicReturnView.setOnClickListener(null);
    musicReturnView = null;
    previousMusicView.setOnClickListener(null);
    previousMusicView = null;
    playMusicView.setOnClickListener(null);
    playMusicView = null;
    nextMusicView.setOnClickListener(null);
    nextMusicView = null;
    imgDownloadedView.setOnClickListener(null);
    imgDownloadedView = null;

    // Cleared last; any later unbind call then throws at the null check above.
    this.target = null;
  }
}
