/*
 * Connects a FeedActivity to the views of its inflated layout. The constructor looks up each
 * required view in source, casts it and stores it in the matching target field. For the clickable
 * views it installs a listener that forwards to target.onClick(View). The view fields hold those
 * clickable views only so that unbind can detach their listeners later. unbind reverses all of
 * this: it nulls the target's fields, removes the listeners and drops target, and a second call
 * throws. The constructor must run on the UI thread once the layout is in place.
 */
package com.by.happypig.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.by.happypig.R;
import com.by.happypig.view.MoveImageHorizontalView;

/**
 * T is bounded by FeedActivity so the same binding also serves its subclasses; every target field
 * written here must stay non-private in FeedActivity for this class to reach it.
 */
public class FeedActivity_ViewBinding<T extends FeedActivity> implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null as its already-cleared marker.
   */
  protected T target;

  /**
   * Kept only so unbind can remove this view's click listener; the seven view fields below all
   * follow the same pattern.
   */
  private View view2131296464;

  private View view2131296454;

  private View view2131296456;

  private View view2131296451;

  private View view2131296569;

  private View view2131296455;

  private View view2131296570;

  @UiThread
  public FeedActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException, quoting the description string, if the
    // id is absent from source or the view has a different type. A layout missing any of these
    // views therefore fails here, not later with a null field.
    target.moveHorizontalView = Utils.findRequiredViewAsType(source, R.id.move_horizontal_view, "field 'moveHorizontalView'", MoveImageHorizontalView.class);
    target.imgFeedBG = Utils.findRequiredViewAsType(source, R.id.img_feed_bg, "field 'imgFeedBG'", ImageView.class);
    target.imgFeedClick = Utils.findRequiredViewAsType(source, R.id.img_feed_click, "field 'imgFeedClick'", ImageView.class);
    target.imgRelativeLayout = Utils.findRequiredViewAsType(source, R.id.img_relative_layout, "field 'imgRelativeLayout'", RelativeLayout.class);
    target.imgFrameLayout = Utils.findRequiredViewAsType(source, R.id.img_frame_layout, "field 'imgFrameLayout'", RelativeLayout.class);
    target.txtFeedClick = Utils.findRequiredViewAsType(source, R.id.txt_feed_click, "field 'txtFeedClick'", TextView.class);
    // Clickable views are first found untyped so that the same object can both be cast into the
    // target field and kept for listener removal.
    view = Utils.findRequiredView(source, R.id.img_return_game, "field 'imgReturnGame' and method 'onClick'");
    target.imgReturnGame = Utils.castView(view, R.id.img_return_game, "field 'imgReturnGame'", ImageView.class);
    view2131296464 = view;
    // The debouncing listener ignores clicks, from this or any other debouncing listener, that
    // arrive before the main thread re-enables it after a click. A fast double tap therefore
    // reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Every clickable view forwards to the same onClick, so FeedActivity must tell them apart
        // by the id of p0.
        target.onClick(p0);
      }
    });
    target.progressBarHunger = Utils.findRequiredViewAsType(source, R.id.progress_bar_hunger, "field 'progressBarHunger'", ProgressBar.class);
    target.progressBarHealthy = Utils.findRequiredViewAsType(source, R.id.progress_bar_healthy, "field 'progressBarHealthy'", ProgressBar.class);
    target.progressBarMood = Utils.findRequiredViewAsType(source, R.id.progress_bar_mood, "field 'progressBarMood'", ProgressBar.class);
    target.progressBarGrow = Utils.findRequiredViewAsType(source, R.id.progress_bar_grow, "field 'progressBarGrow'", ProgressBar.class);
    target.txtDay = Utils.findRequiredViewAsType(source, R.id.txt_day, "field 'txtDay'", TextView.class);
    view = Utils.findRequiredView(source, R.id.img_feed_dog, "field 'imgFeedDog' and method 'onClick'");
    target.imgFeedDog = Utils.castView(view, R.id.img_feed_dog, "field 'imgFeedDog'", ImageView.class);
    view2131296454 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.relativeLayoutBg = Utils.findRequiredViewAsType(source, R.id.relative_layout_bg, "field 'relativeLayoutBg'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.img_feed_readopt, "field 'imgFeedReadopt' and method 'onClick'");
    target.imgFeedReadopt = Utils.castView(view, R.id.img_feed_readopt, "field 'imgFeedReadopt'", ImageView.class);
    view2131296456 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_feed_adopt, "field 'imgFeedAdopt' and method 'onClick'");
    target.imgFeedAdopt = Utils.castView(view, R.id.img_feed_adopt, "field 'imgFeedAdopt'", ImageView.class);
    view2131296451 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // A whole RelativeLayout is made clickable here, so a tap anywhere in that container reaches
    // onClick.
    view = Utils.findRequiredView(source, R.id.relative_layout_feed_hand, "field 'relativeLayoutFeedHand' and method 'onClick'");
    target.relativeLayoutFeedHand = Utils.castView(view, R.id.relative_layout_feed_hand, "field 'relativeLayoutFeedHand'", RelativeLayout.class);
    view2131296569 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.feedIntroduceBg = Utils.findRequiredViewAsType(source, R.id.feed_introduce_bg, "field 'feedIntroduceBg'", ImageView.class);
    target.feedBar = Utils.findRequiredViewAsType(source, R.id.feed_bar, "field 'feedBar'", ImageView.class);
    target.feedHand2 = Utils.findRequiredViewAsType(source, R.id.feed_hand_1, "field 'feedHand2'", ImageView.class);
    target.imgMoveFood = Utils.findRequiredViewAsType(source, R.id.img_move_food, "field 'imgMoveFood'", ImageView.class);
    target.feedHandText = Utils.findRequiredViewAsType(source, R.id.feed_hand_text, "field 'feedHandText'", TextView.class);
    target.feedLeftArrow = Utils.findRequiredViewAsType(source, R.id.feed_left_arrow, "field 'feedLeftArrow'", ImageView.class);
    target.feedRightArrow = Utils.findRequiredViewAsType(source, R.id.feed_right_arrow, "field 'feedRightArrow'", ImageView.class);
    target.imgMoveHand = Utils.findRequiredViewAsType(source, R.id.img_move_hand, "field 'imgMoveHand'", ImageView.class);
    target.imgFood = Utils.findRequiredViewAsType(source, R.id.img_food, "field 'imgFood'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.img_feed_hint, "field 'imgFeedHint' and method 'onClick'");
    target.imgFeedHint = Utils.castView(view, R.id.img_feed_hint, "field 'imgFeedHint'", ImageView.class);
    view2131296455 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.relative_layout_feeding_food, "field 'relativeLayoutFeedingFood' and method 'onClick'");
    target.relativeLayoutFeedingFood = Utils.castView(view, R.id.relative_layout_feeding_food, "field 'relativeLayoutFeedingFood'", RelativeLayout.class);
    view2131296570 = view;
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
    // Copied to a local so the null check and the clearing below work on one reference.
    T target = this.target;
    // Guards against a second unbind. this.target is nulled only as the very last step, so any
    // call that passes this check clears everything.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the fields lets the activity drop its references to the views, so a discarded view
    // tree is not kept alive through it.
    target.moveHorizontalView = null;
    target.imgFeedBG = null;
    target.imgFeedClick = null;
    target.imgRelativeLayout = null;
    target.imgFrameLayout = null;
    target.txtFeedClick = null;
    target.imgReturnGame = null;
    target.progressBarHunger = null;
    target.progressBarHealthy = null;
    target.progressBarMood = null;
    target.progressBarGrow = null;
    target.txtDay = null;
    target.imgFeedDog = null;
    target.relativeLayoutBg = null;
    target.imgFeedReadopt = null;
    target.imgFeedAdopt = null;
    target.relativeLayoutFeedHand = null;
    target.feedIntroduceBg = null;
    target.feedBar = null;
    target.feedHand2 = null;
    target.imgMoveFood = null;
    target.feedHandText = null;
    target.feedLeftArrow = null;
    target.feedRightArrow = null;
    target.imgMoveHand = null;
    target.imgFood = null;
    target.imgFeedHint = null;
    target.relativeLayoutFeedingFood = null;

    // Each anonymous listener captures target, so removing it breaks the link from view to
    // activity. The field is nulled afterwards so this binding no longer holds the view either.
    view2131296464.setOnClickListener(null);
    view2131296464 = null;
    view2131296454.setOnClickListener(null);
    view2131296454 = null;
    view2131296456.setOnClickListener(null);
    view2131296456 = null;
    view2131296451.setOnClickListener(null);
    view2131296451 = null;
    view2131296569.setOnClickListener(null);
    view2131296569 = null;
    view2131296455.setOnClickListener(null);
    view2131296455 = null;
    view2131296570.setOnClickListener(null);
    view2131296570 = null;

    // Cleared last so that a later unbind call trips the IllegalStateException above.
    this.target = null;
  }
}
