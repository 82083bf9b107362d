/*
 * A horizontal layout holding the inflated cutout layout, whose update view blinks between the
 * accent and primary colors. startAnimation sets the animating flag, clears any queued toggle
 * messages and schedules message 1 after 200 ms. handleMessage then alternates messages 1 and 2,
 * each one scheduling the other while the flag is set. stopAnimation only clears the flag, so the
 * chain ends at the next message it handles.
 */
package com.example.eshowmedia.cutout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.example.eshowpro.R;

@SuppressLint("ViewConstructor")
public class CutoutView extends LinearLayout implements Handler.Callback {

    private static final String TAG = CutoutView.class.getSimpleName();
    private Context context;
    private View updateView;
    /**
     * Read on each toggle message. Clearing it does not remove a message already queued, so one
     * more color change can follow stopAnimation.
     */
    public boolean animating;
    Handler handler = null;

    public CutoutView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_cutout, this);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        updateView = findViewById(R.id.update);
        // Handler(Callback) binds to the looper of the thread running this constructor and sends
        // every message to handleMessage below.
        handler = new Handler(this);
    }

    public void startAnimation() {
        animating = true;
        // A chain still queued from an earlier start is dropped, so only one keeps toggling.
        handler.removeMessages(1);
        handler.removeMessages(2);
        // The first color change comes 200 ms after starting. Later ones follow at the much
        // shorter toggle interval.
        handler.sendEmptyMessageDelayed(1, 200);
    }

    public void stopAnimation() {
        animating = false;
    }

    // Toggles the update indicator between two colors while animating.
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // The color change is posted as its own runnable on the same looper, so it runs
                // after this message has been handled.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
                    }
                });
                if (animating) {
                    // 1000 / 30 is integer division, giving 33 ms, which is roughly 30 color
                    // changes per second.
                    handler.sendEmptyMessageDelayed(2, 1000 / 30);
                }
                break;
            case 2:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    }
                });
                if (animating) {
                    handler.sendEmptyMessageDelayed(1, 1000 / 30);
                }
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run too. For a plain Handler that
        // does nothing.
        return false;
    }
}
