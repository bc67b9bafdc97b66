/*
 * Paints a pad of eight 45-degree wedges under a centre disc and highlights the wedge whose action
 * equals currentAction. Each down or move position goes through actionAt, which maps it to a
 * sector action. Only a change of action updates currentAction, is reported and is redrawn. Up or
 * cancel clears currentAction and reports stop once. currentAction is the only state that drawing
 * and touch handling share.
 */
package com.by.happypig.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The remote-control pad: a round pad of eight direction sectors around a centre. Pressing a
 * sector reports its action to the RemoteListener (1 up, 2 down, 3 left, 4 right, 5 up-left,
 * 6 up-right, 7 down-left, 8 down-right), sliding to another sector reports that one, and lifting
 * the finger after a direction reports 17 (stop). The centre reports nothing.
 */
public class RemoteControlView extends View {

    public interface RemoteListener {
        void onRemoteListener(int action);
    }

    /**
     * Stop lies outside 1..8, so a listener can tell it apart from every direction.
     */
    private static final int ACTION_STOP = 17;

    /** Actions of the sectors, counter-clockwise from "right" (-22.5..22.5 degrees). */
    private static final int[] SECTOR_ACTIONS = {4, 6, 1, 5, 3, 7, 2, 8};

    private RemoteListener remoteListener;
    /**
     * 0 means no direction is held. No sector maps to 0, so onDraw highlights nothing in that
     * state.
     */
    private int currentAction;
    private final Paint padPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centrePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF padRect = new RectF();

    public RemoteControlView(Context context) {
        this(context, null);
    }

    public RemoteControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoteControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        padPaint.setColor(Color.parseColor("#90A4AE"));
        pressedPaint.setColor(Color.parseColor("#FF8F00"));
        linePaint.setColor(Color.WHITE);
        // 2 dp converted to pixels, for example 6 px at density 3.
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        centrePaint.setColor(Color.parseColor("#546E7A"));
    }

    public void setRemoteListener(RemoteListener remoteListener) {
        this.remoteListener = remoteListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The smaller half-size keeps the circle inside the view. A 300x200 view gives radius 100
        // centred at (150, 100).
        float radius = Math.min(cx, cy);
        padRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, padPaint);
        for (int i = 0; i < SECTOR_ACTIONS.length; i++) {
            // Canvas angles run clockwise from "right"; sector i is centred on -45 * i degrees.
            if (SECTOR_ACTIONS[i] == currentAction) {
                // The arc starts 22.5 degrees before the sector's centre and sweeps 45. useCenter
                // true fills a wedge down to the middle.
                canvas.drawArc(padRect, -45f * i - 22.5f, 45f, true, pressedPaint);
            }
            double edge = Math.toRadians(22.5 + 45 * i);
            canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(edge)),
                    cy - (float) (radius * Math.sin(edge)), linePaint);
        }
        // The disc is drawn last so it covers the wedges' points, and its radius/3 matches the
        // dead zone in actionAt.
        canvas.drawCircle(cx, cy, radius / 3f, centrePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int action = actionAt(event.getX(), event.getY());
                // A touch in the centre (0) keeps the last direction held and highlighted. Moves
                // inside the same sector are not reported again.
                if (action != 0 && action != currentAction) {
                    currentAction = action;
                    report(action);
                    invalidate();
                }
                // Consuming ACTION_DOWN is what lets the later move and up events arrive here.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Stop is sent only after a direction was reported, so a touch that stays in the
                // centre sends nothing.
                if (currentAction != 0) {
                    currentAction = 0;
                    report(ACTION_STOP);
                    invalidate();
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // performClick lets click listeners and accessibility clicks see a finished
                    // touch.
                    performClick();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** The action of the sector under (x, y), or 0 for the centre. */
    private int actionAt(float x, float y) {
        float dx = x - getWidth() / 2f;
        // y is flipped so that "up" is positive, and atan2 then measures counter-clockwise from
        // "right" like SECTOR_ACTIONS.
        float dy = getHeight() / 2f - y;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (Math.hypot(dx, dy) < radius / 3f) {
            return 0;
        }
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        // Java's % keeps the sign, hence the +360 and the second %. Straight up gives angle 90,
        // then 112.5 / 45 = 2.5, so sector 2, which is action 1. An angle of -30 gives -7.5, then
        // 352.5, then 7.83, so sector 7, which is action 8.
        int sector = (int) Math.floor(((angle + 22.5) % 360 + 360) % 360 / 45);
        return SECTOR_ACTIONS[sector];
    }

    private void report(int action) {
        if (remoteListener != null) {
            // Without a listener the highlight still follows the finger, but no action goes out.
            remoteListener.onRemoteListener(action);
        }
    }
}
