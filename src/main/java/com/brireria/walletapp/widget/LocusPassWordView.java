/*
 * Draws a nine-point gesture grid, records the points a finger passes over and reports them as a
 * digit string when the finger lifts. Touch events fill the selected list through touchPoint, and
 * onDraw paints that list as lines and filled dots. onSizeChanged must have placed the points
 * first, because until then all nine sit at (0, 0) and the hit radius is zero. Checking the result
 * is left to the caller: it compares the string with verifyPassword and then calls markError or
 * clearPassword, which share one delayed clear task.
 */
package com.brireria.walletapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码控件: a 3×3 grid of points numbered 0 to 8, row by row. A finger drags through points;
 * on lifting, the listener gets the touched points in order as digits, e.g. "0124".
 */
public class LocusPassWordView extends View {
    private static final int COLOR_NORMAL = 0xffb0b0b0;
    private static final int COLOR_SELECTED = 0xff278eb5;
    private static final int COLOR_ERROR = 0xffe53935;

    /**
     * Centre x and y of each point in view pixels, set in onSizeChanged.
     */
    private final float[][] points = new float[9][2];
    private float cellSize;
    /**
     * Point indices in the order they were touched; each appears at most once, so a reported
     * string has one to nine distinct digits.
     */
    private final List<Integer> selected = new ArrayList<Integer>();
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; the loose line to the finger is
     * drawn only while it is set.
     */
    private boolean moving = false;
    private float moveX, moveY;
    private boolean error = false;
    /** 保存的手势密码 */
    private String password = "";
    private OnCompleteListener mCompleteListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Posted by markError and removed by every clear and every new gesture, so at most one clear
     * is pending.
     */
    private final Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            clearPassword();
        }
    };

    public LocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The grid is the largest square that fits, centred in the view.
        float side = Math.min(w, h);
        cellSize = side / 3f;
        float left = (w - side) / 2f;
        float top = (h - side) / 2f;
        for (int i = 0; i < 9; i++) {
            // Example: a 900 × 1200 view gives side 900, cellSize 300, left 0 and top 150, so
            // point 4 (column 1, row 1) sits at (450, 600) and point 8 at (750, 900).
            points[i][0] = left + cellSize * (i % 3 + 0.5f);
            points[i][1] = top + cellSize * (i / 3 + 0.5f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pathColor = error ? COLOR_ERROR : COLOR_SELECTED;
        paint.setStyle(Paint.Style.STROKE);
        // All sizes scale with the cell: with cellSize 300 the stroke is 15 px, the rings have
        // radius 75 and the dots radius 30.
        paint.setStrokeWidth(cellSize / 20f);
        paint.setColor(pathColor);
        // Lines are drawn before the circles, so each ring and dot is painted over the line ends.
        for (int i = 1; i < selected.size(); i++) {
            float[] a = points[selected.get(i - 1)];
            float[] b = points[selected.get(i)];
            canvas.drawLine(a[0], a[1], b[0], b[1], paint);
        }
        // While the finger is down, a loose line runs from the last chosen point to the last touch
        // position.
        if (moving && !selected.isEmpty()) {
            float[] last = points[selected.get(selected.size() - 1)];
            canvas.drawLine(last[0], last[1], moveX, moveY, paint);
        }
        for (int i = 0; i < 9; i++) {
            boolean on = selected.contains(i);
            paint.setColor(on ? pathColor : COLOR_NORMAL);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(points[i][0], points[i][1], cellSize / 4f, paint);
            if (on) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(points[i][0], points[i][1], cellSize / 10f, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A new gesture drops whatever is still shown, including an error waiting to clear.
            removeCallbacks(clearTask);
            selected.clear();
            error = false;
            moving = true;
            touchPoint(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            touchPoint(x, y);
            break;
        case MotionEvent.ACTION_UP:
            moving = false;
            // A lift with no point touched reports nothing; in either case the path stays on
            // screen until clearPassword, markError's timer or the next ACTION_DOWN removes it.
            if (!selected.isEmpty() && mCompleteListener != null) {
                StringBuilder sb = new StringBuilder();
                for (int i : selected) {
                    sb.append(i);
                }
                mCompleteListener.onComplete(sb.toString());
            }
            break;
        // A cancelled gesture keeps its points drawn but never reaches the listener.
        case MotionEvent.ACTION_CANCEL:
            moving = false;
            break;
        default:
            break;
        }
        // Stored after every action, so the next onDraw can draw the loose line to where the
        // finger is now.
        moveX = x;
        moveY = y;
        invalidate();
        // Returning true claims the whole gesture, so MOVE and UP events keep coming to this view
        // after DOWN.
        return true;
    }

    /** Adds the point under (x, y), once, when the finger is within a third of a cell of it. */
    private void touchPoint(float x, float y) {
        for (int i = 0; i < 9; i++) {
            float dx = x - points[i][0];
            float dy = y - points[i][1];
            // The squared distance is compared with (cellSize / 3)², so with cellSize 300 a point
            // is taken within 100 px of its centre; points already chosen are skipped, so sliding
            // back over one adds nothing.
            if (dx * dx + dy * dy <= cellSize * cellSize / 9f && !selected.contains(i)) {
                selected.add(i);
            }
        }
    }

    /** 设置保存的手势密码 ("" 表示未设置) */
    public void resetPassWord(String password) {
        this.password = password;
    }

    public boolean verifyPassword(String password) {
        // Exact string comparison: a drawn "0124" matches only a saved "0124", and a null argument
        // gives false.
        return this.password.equals(password);
    }

    public boolean isPasswordEmpty() {
        return password.length() == 0;
    }

    /** 清除绘制的路径 */
    public void clearPassword() {
        removeCallbacks(clearTask);
        selected.clear();
        error = false;
        invalidate();
    }

    public void markError() {
        markError(1000);
    }

    /** Shows the drawn path as wrong, then clears it after the given time. */
    public void markError(long time) {
        error = true;
        invalidate();
        // Any earlier timer is dropped first, so repeated calls restart the wait instead of
        // queuing several clears.
        removeCallbacks(clearTask);
        postDelayed(clearTask, time);
    }

    public void setOnCompleteListener(OnCompleteListener mCompleteListener) {
        this.mCompleteListener = mCompleteListener;
    }

    public interface OnCompleteListener {
        void onComplete(String password);
    }
}
