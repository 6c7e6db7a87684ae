/*
 * Draws a grey base circle with a blue knob that follows the finger, and turns each touch position
 * into a Direction for the registered OnShakeListener. A touch brings onStart, then a direction
 * for the down point and for each move, then onFinish on lift or cancel; in
 * CALL_BACK_MODE_STATE_CHANGE a direction equal to the last one is not passed on.
 */
package com.cn.dormeza.cleanshiptwo.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Joystick. A drag reports one of eight directions by its angle from the middle (up is the top of
 * the screen), or DIRECTION_CENTER near the middle: on every move, or only when it changes.
 */
public class RockerView extends View {

    public enum CallBackMode {
        CALL_BACK_MODE_MOVE,
        CALL_BACK_MODE_STATE_CHANGE
    }

    public enum DirectionMode {
        DIRECTION_8
    }

    public enum Direction {
        DIRECTION_LEFT, DIRECTION_RIGHT, DIRECTION_UP, DIRECTION_DOWN,
        DIRECTION_UP_LEFT, DIRECTION_UP_RIGHT, DIRECTION_DOWN_LEFT, DIRECTION_DOWN_RIGHT,
        DIRECTION_CENTER
    }

    public interface OnShakeListener {
        void onStart();

        void direction(Direction direction);

        void onFinish();
    }

    /** Counter-clockwise from the right, 45 degrees apart. */
    private static final Direction[] BY_ANGLE = {Direction.DIRECTION_RIGHT, Direction.DIRECTION_UP_RIGHT,
            Direction.DIRECTION_UP, Direction.DIRECTION_UP_LEFT, Direction.DIRECTION_LEFT,
            Direction.DIRECTION_DOWN_LEFT, Direction.DIRECTION_DOWN, Direction.DIRECTION_DOWN_RIGHT};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CallBackMode callBackMode = CallBackMode.CALL_BACK_MODE_MOVE;
    private OnShakeListener listener;
    private Direction lastDirection;
    private boolean touched;
    private float knobX, knobY;

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallBackMode(CallBackMode callBackMode) {
        this.callBackMode = callBackMode;
    }

    public void setOnShakeListener(DirectionMode directionMode, OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener touches go to View's default handling, so touched stays false and the
        // knob stays centred.
        if (listener == null)
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = true;
                listener.onStart();
                // the touch point is also the first position of the drag
            case MotionEvent.ACTION_MOVE:
                knobX = event.getX();
                knobY = event.getY();
                // Offsets from the middle, with y flipped so that up is positive, as directionOf
                // expects.
                Direction direction = directionOf(knobX - getWidth() / 2f, getHeight() / 2f - knobY);
                if (callBackMode == CallBackMode.CALL_BACK_MODE_MOVE || direction != lastDirection)
                    listener.direction(direction);
                lastDirection = direction;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touched = false;
                // Cleared so the first direction of the next touch is always reported, even in
                // state-change mode.
                lastDirection = null;
                listener.onFinish();
                break;
        }
        invalidate();
        // Returning true keeps the gesture, so the moves and the lift that follow reach this view.
        return true;
    }

    private Direction directionOf(float dx, float dy) {
        // Dead zone: within an eighth of the smaller side of the middle the stick counts as
        // centred.
        if (Math.hypot(dx, dy) < Math.min(getWidth(), getHeight()) / 8f)
            return Direction.DIRECTION_CENTER;
        // atan2 gives -180 to 180 degrees, and adding 360 keeps the index non-negative. Example:
        // dx 0, dy 60 gives 90+360 = 450, 450/45 = 10, 10 % 8 = 2, DIRECTION_UP; 22.5 degrees
        // gives 8.5, rounded to 9, so UP_RIGHT.
        double angle = Math.toDegrees(Math.atan2(dy, dx)) + 360;
        return BY_ANGLE[(int) Math.round(angle / 45) % 8];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.rgb(0x19, 0x76, 0xD2));
        // The knob, a third of the base radius, sits at the last touch point while touched and in
        // the middle otherwise.
        canvas.drawCircle(touched ? knobX : cx, touched ? knobY : cy, r / 3, paint);
    }
}
