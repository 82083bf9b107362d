package com.example.eshowmedia.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar, from Lollipop onward.
 */
public class StatusBarUtil {

    /**
     * alpha (0 to 255) darkens the colour toward black; 0 keeps it as given.
     */
    public static void setColor(Activity activity, int color, int alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            float keep = 1 - alpha / 255f;
            window.setStatusBarColor(Color.rgb(Math.round(Color.red(color) * keep),
                    Math.round(Color.green(color) * keep), Math.round(Color.blue(color) * keep)));
        }
    }
}
