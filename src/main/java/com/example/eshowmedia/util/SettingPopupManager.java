package com.example.eshowmedia.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.peldazo.eshowmedia.core.ShareControl;
import com.peldazo.eshowmedia.discovery.RecordController;
import com.peldazo.eshowmedia.manager.OutputSettings;
import com.example.eshowpro.R;

/**
 * The settings popup of the main screen: the output resolution, 720 or 1080 lines.
 */
public class SettingPopupManager {

    private static SettingPopupManager instance;

    public static SettingPopupManager getInstance() {
        if (instance == null) {
            instance = new SettingPopupManager();
        }
        return instance;
    }

    public void show(View anchor, Context context) {
        View content = LayoutInflater.from(context).inflate(R.layout.popup_setting, null);
        final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        RadioGroup group = (RadioGroup) content.findViewById(R.id.rg_resolution);
        // Checked before the listener is set, so showing the current choice changes nothing.
        group.check(OutputSettings.getInstance().getResolution() == 1 ? R.id.rb_1080 : R.id.rb_720);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                OutputSettings.getInstance().setResolution(checkedId == R.id.rb_1080 ? 1 : 0);
                // As with the receiver's message 32, a running share restarts to take the new size.
                if (ShareControl.getInstance().isSharing()) {
                    RecordController.getInstance().restartRecording();
                }
                popup.dismiss();
            }
        });
        popup.showAsDropDown(anchor);
    }
}
