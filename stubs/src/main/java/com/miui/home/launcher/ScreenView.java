/*
 * Stand-in for the launcher's paged view. Its screens lie side by side and a finger pages through
 * them: past the touch slop the touch state becomes 1 and the view scrolls with the finger; at the
 * lift it settles on the nearest screen. On the last screen, while the push gesture is enabled, a
 * finger that pushes left past the edge by a quarter of the width calls onPushGesture with -1, the
 * right boundary, once per gesture. The screen indicator, if any, is laid out along the bottom and
 * kept under the scroll by updateIndicatorPositions.
 */
package com.miui.home.launcher;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedFramework;

public class ScreenView extends ViewGroup {
    boolean mPushGestureEnabled;
    int mCurrentScreenIndex;
    View mScreenIndicator;
    private final int mTouchSlop;
    private int mTouchState;
    private float mDownX;
    private int mDownScrollX;
    private boolean mPushed;

    public ScreenView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getScreenCount() {
        return getChildCount() - (mScreenIndicator == null ? 0 : 1);
    }

    public void setPushGestureEnabled(boolean enabled) {
        mPushGestureEnabled = enabled;
    }

    public int getTouchState() {
        return mTouchState;
    }

    public int calcScrollXByIndex(int index) {
        return index * getWidth();
    }

    public void updateIndicatorPositions(int scrollX, boolean animate) {
        if (mScreenIndicator != null) mScreenIndicator.setTranslationX(scrollX);
    }

    public void setCurrentScreen(int index) {
        mCurrentScreenIndex = Math.max(0, Math.min(index, getScreenCount() - 1));
        scrollTo(calcScrollXByIndex(mCurrentScreenIndex), 0);
        updateIndicatorPositions(getScrollX(), false);
    }

    void onPushGesture(int direction) {
        XposedFramework.call(this, ScreenView.class, "onPushGesture",
                new Class<?>[]{int.class}, new Object[]{direction}, args -> null);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childHeight = child == mScreenIndicator
                    ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeight);
        }
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int screen = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == mScreenIndicator) {
                child.layout(0, b - t - child.getMeasuredHeight(), width, b - t);
            } else {
                child.layout(screen * width, 0, (screen + 1) * width, b - t);
                screen++;
            }
        }
        if (changed) setCurrentScreen(mCurrentScreenIndex);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) begin(event);
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - mDownX) > mTouchSlop;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                begin(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = mDownX - event.getX();
                if (mTouchState == 0 && Math.abs(dx) > mTouchSlop) mTouchState = 1;
                if (mTouchState != 1) return true;
                int last = calcScrollXByIndex(getScreenCount() - 1);
                scrollTo(Math.max(0, Math.round(mDownScrollX + dx)), 0);
                if (mPushGestureEnabled && !mPushed && mCurrentScreenIndex == getScreenCount() - 1
                        && getScrollX() - last >= getWidth() / 4) {
                    mPushed = true;
                    onPushGesture(-1);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchState == 1 && getWidth() > 0) {
                    setCurrentScreen(Math.round((float) getScrollX() / getWidth()));
                }
                mTouchState = 0;
                return true;
            default:
                return true;
        }
    }

    private void begin(MotionEvent down) {
        mDownX = down.getX();
        mDownScrollX = getScrollX();
        mPushed = false;
        mTouchState = 0;
    }
}
