/*
 * Shows a single CutoutView as a system overlay window across the full screen width at the top.
 * getInstance uses double-checked locking to build the shared WindowManager and layout params
 * once, then creates the instance, whose constructor stores a new view in the static field. show
 * adds the view to the window manager, or updates it if already added, then starts the blinking.
 * hide removes the view, then stops the blinking. The view, params and window manager are static,
 * so every instance works on the same ones.
 */
package com.example.eshowmedia.cutout;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

public class CutoutWindow {

    private static final String TAG = CutoutWindow.class.getSimpleName();

    private static CutoutView cutoutView = null;

    private Context context = null;

    private static WindowManager.LayoutParams layoutParams = null;
    private static WindowManager windowManager = null;

    private static CutoutWindow instance = null;

    /**
     * Calling this constructor directly instead of getInstance leaves layoutParams null, so show
     * then throws IllegalStateException.
     */
    public CutoutWindow(Context context) {
        this.context = context;
        cutoutView = new CutoutView(context);
    }

    public static CutoutWindow getInstance(Context context) {
        if (instance == null) {
            synchronized (CutoutWindow.class) {
                if (instance == null) {
                    initLayoutParams(context);
                    instance = new CutoutWindow(context);
                }
            }
        }
        return instance;
    }

    public void show() {
        updateOrAddView();

        cutoutView.startAnimation();
    }

    public void hide() {
        removeView();

        cutoutView.stopAnimation();
    }

    /**
     * 设置抠图框缩放大小
     *
     * @param scale 抠图缩放
     */
    public void setScale(float scale) {
        // Scales horizontally only, around the view's pivot, which defaults to its center. For
        // example, 0.5 draws it at half width.
        if (cutoutView != null) {
            cutoutView.setScaleX(scale);
        } else {
            throw new IllegalStateException("CutoutView can not be null");
        }
    }

    private static void updateOrAddView() {
        if (cutoutView == null) {
            throw new IllegalStateException("CutoutView can not be null");
        }

        if (layoutParams == null) {
            throw new IllegalStateException("WindowManager.LayoutParams can not be null");
        }
        try {
            // updateViewLayout throws IllegalArgumentException when the view is not attached to
            // this window manager. That exception is the cue to add it, so repeated show calls
            // never add the view twice.
            windowManager.updateViewLayout(cutoutView, layoutParams);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());

            windowManager.addView(cutoutView, layoutParams);
        }
    }

    private static void removeView() {
        if (cutoutView == null) {
            throw new IllegalStateException("CutoutView can not be null");
        }

        try {
            // Removing a view that is not attached throws the same exception, which is only
            // logged, so calling hide twice just logs.
            windowManager.removeViewImmediate(cutoutView);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private static void initLayoutParams(Context context) {
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.TOP;
        layoutParams.packageName = context.getPackageName();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The overlay takes no key focus, and touches outside its bounds go to the windows below
        // it. It is laid out in full-screen coordinates.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // From API 26, apps must use TYPE_APPLICATION_OVERLAY instead of TYPE_PHONE. Either type
        // needs the draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // RGBA_8888 gives the window an alpha channel.
        layoutParams.format = PixelFormat.RGBA_8888;
    }
}
