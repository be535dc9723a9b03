/*
 * The module's own launcher activity. It shows a vertical LinearLayout with the community links:
 * the one-time updates prompt and the link row. A rightward swipe begun in GestureGate's zone opens
 * the standalone LibraryDialog: the zone is read at the down, the swipe arms once it moves far
 * enough (children then get a cancel and see no more of it), and GestureGate decides at the up.
 * Slop is px per dp, so at density 2.75 the dialog needs a 148.5 px rightward move.
 */
package io.github.torratia.applibrary;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public final class MainActivity extends Activity {
    private static final String GITHUB = "https://updates.example/github";
    private boolean tracking, armed;
    private float downX, downY;
    private long downTime;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        boolean dark = CommunityLinks.systemDark(this);
        CommunityLinks.first(this, root, dark);
        CommunityLinks.add(this, root, GITHUB, dark);
        setContentView(root);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        float slop = getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                View window = getWindow().getDecorView();
                tracking = GestureGate.zone(event.getX(), event.getY(), window.getWidth(),
                        window.getHeight(), slop);
                armed = false;
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && !armed
                        && GestureGate.arm(event.getX() - downX, event.getY() - downY, slop)) {
                    armed = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                break;
            case MotionEvent.ACTION_UP:
                boolean opens = tracking && GestureGate.opens(downX, downY, event.getX(),
                        event.getY(), event.getEventTime() - downTime, slop);
                tracking = false;
                if (opens) new LibraryDialog(this).show();
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                armed = false;
                break;
            default:
                break;
        }
        return armed || super.dispatchTouchEvent(event);
    }
}
