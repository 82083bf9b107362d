/*
 * Shows msg as a short toast in the given context.
 */
package com.example.eshowmedia.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user.
 */
public class TipToastUtil {

    public static void show(String msg, Context context) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
