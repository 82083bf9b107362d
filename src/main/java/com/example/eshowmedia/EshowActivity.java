/*
 * Main screen while a share is running: it builds a five-button action grid, shows the connected
 * device's name and IP, and reacts to share events. In onCreate it registers with ListenerRegistry
 * as a share listener and as an activity, and shows the CutoutWindow singleton. In onDestroy it
 * removes the activity entry and calls release. Grid taps check runtime permissions and then open
 * MediaLibraryActivity or PreviewActivity, send the task to the background, stop sharing, or
 * switch the full view through the ShareControl singleton. Permission request codes 101 (storage)
 * and 100 (camera) route each result back to the matching launch.
 */
package com.example.eshowmedia;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.peldazo.eshowmedia.core.ShareControl;
import com.peldazo.eshowmedia.callback.ShareListener;
import com.peldazo.eshowmedia.manager.ListenerRegistry;
import com.peldazo.eshowmedia.manager.OutputSettings;
import com.peldazo.eshowmedia.model.Device;
import com.example.eshowmedia.cutout.CutoutWindow;
import com.example.eshowmedia.player.MediaLibraryActivity;
import com.example.eshowmedia.util.SettingPopupManager;
import com.example.eshowmedia.util.StatusBarUtil;
import com.example.eshowmedia.util.TipToastUtil;
import com.example.eshowpro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EshowActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener,ShareListener {


    /**
     * View fields are bound in initViews, which onCreate calls right after setContentView, so they
     * are non-null in every later callback.
     */
    GridView gridView;
    private LinearLayout deviceInfoLayout;
    TextView recentText;
    TextView recentIpText;
    ImageView imageView;
    ImageView settingButton;
    private SimpleAdapter gridAdapter;
    /**
     * Holds one map per grid button with keys "img" and "text"; its list order fixes the positions
     * that onItemClick switches on.
     */
    private List<Map<String, Object>> gridItems;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_view);

        // The status bar is tinted with head_color, and 0 is passed as the alpha argument.
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.head_color), 0);
        initViews();
        // Registering as a listener is what makes the onShare* callbacks below fire; the activity
        // entry added next is removed by class in onDestroy.
        ListenerRegistry.addListener(this);
        ListenerRegistry.addActivity(this);
        // The cutout window stays up from here on; in this activity it is hidden only by the stop
        // button (grid position 3).
        CutoutWindow.getInstance(this).show();
    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.btn_gridview);
        deviceInfoLayout = (LinearLayout) findViewById(R.id.ll_device_info);
        recentText = (TextView) findViewById(R.id.tv_recent);
        recentIpText = (TextView) findViewById(R.id.tv_recentip);
        settingButton = (ImageView) findViewById(R.id.bn_setting_id);
        settingButton.setOnClickListener(this);
        // Parallel arrays: SimpleAdapter copies the value under "img" into btn_img and "text" into
        // btn_text for each cell.
        String[] from = {"img", "text"};
        int[] toid = {R.id.btn_img, R.id.btn_text};
        gridItems = new ArrayList<>();
        // Image and label arrays must match in length and order, because the loop indexes both by
        // btnImgList.length. Their order gives grid positions 0 media, 1 hide, 2 camera, 3 stop, 4
        // full view.
        int[] btnImgList = {R.drawable.btn_media_selector, R.drawable.btn_app_hide_selector, R.drawable.btn_app_camera_selector
                , R.drawable.btn_stop_show_selector, R.drawable.btn_full_view_selector};
        String[] btnTextList = {getResources().getString(R.string.btn_media_text_title)
                , getResources().getString(R.string.btn_app_hide_text_title)
                , getResources().getString(R.string.btn_camera_text_title)
                , getResources().getString(R.string.btn_exit_text_title)
                , getResources().getString(R.string.btn_singleview_text_title)};
        for (int i = 0; i < btnImgList.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("img", btnImgList[i]);
            map.put("text", btnTextList[i]);
            gridItems.add(map);
        }
        gridAdapter = new SimpleAdapter(this, gridItems, R.layout.btn_gridview_item, from, toid);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Only the settings button is wired to this listener; any other id falls through and
        // nothing happens.
        switch (v.getId()) {
            case R.id.bn_setting_id:
                SettingPopupManager.getInstance().show(v, this);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The device comes from the "deviceModel" serializable extra of the launching intent;
        // without it the two text views keep their layout text.
        if (getIntent().getSerializableExtra("deviceModel") != null) {
            Device deviceModel = (Device) getIntent().getSerializableExtra("deviceModel");
            recentIpText.setText(deviceModel.ip);
            recentText.setText(deviceModel.name);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions follow the initViews arrays: 0 media library, 1 hide, 2 camera, 3 stop
        // sharing, 4 full view.
        switch (position) {
            case 0:
                // Before Android M, permissions are granted at install time, so the storage flag
                // is set and the library opens without asking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int writePer = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    int readPer = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (writePer != PackageManager.PERMISSION_GRANTED || readPer != PackageManager.PERMISSION_GRANTED) {
                        // Request code 101 makes onRequestPermissionsResult set the storage flag
                        // and open the library once both are granted.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                    } else {
                        OutputSettings.getInstance().setStoragePermitted(true);
                        Intent intent = new Intent(EshowActivity.this, MediaLibraryActivity.class);
                        startActivityForResult(intent, 100);
                    }
                } else {
                    OutputSettings.getInstance().setStoragePermitted(true);
                    Intent intent = new Intent(EshowActivity.this, MediaLibraryActivity.class);
                    startActivityForResult(intent, 100);
                }
                break;
            case 1:
                // Moves the task to the background only while a share is active; otherwise the tap
                // does nothing.
                if (ShareControl.getInstance().isSharing()) {
                    this.moveTaskToBack(true);
                }
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int writePer = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    int audioPer = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
                    int cameraPer = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                    if (writePer != PackageManager.PERMISSION_GRANTED || audioPer != PackageManager.PERMISSION_GRANTED || cameraPer != PackageManager.PERMISSION_GRANTED) {
                        // Request code 100 ties this to the camera branch of
                        // onRequestPermissionsResult, which expects results in the order write,
                        // audio, camera.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.CAMERA},
                                100);
                    } else {
                        Intent intent = new Intent(EshowActivity.this, PreviewActivity.class);
                        startActivityForResult(intent, 100);
                    }
                } else {
                    Intent intent = new Intent(EshowActivity.this, PreviewActivity.class);
                    startActivityForResult(intent, 100);
                }
                break;
            case 3:
                // Hides the overlay first, then stops the share, then closes this screen.
                CutoutWindow.getInstance(this).hide();
                ShareControl.getInstance().stopShare();
                this.finish();
                break;
            case 4:
                ShareControl.getInstance().switchFullView();
                break;
        }
    }



    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each of the three results maps to 0 if granted and 1 if not, and the preview opens only
        // when the sum is 0. For example, if only the camera is denied, 0 + 0 + 1 = 1, so a toast
        // is shown instead.
        if (requestCode == 100) {
            if (grantResults.length >= 1) {
                int wPermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED) ? 0 : 1;
                int aPermission = (grantResults[1] == PackageManager.PERMISSION_GRANTED) ? 0 : 1;
                int cPermission = (grantResults[2] == PackageManager.PERMISSION_GRANTED) ? 0 : 1;
                int deniedCount = (wPermission + aPermission + cPermission);
                if (deniedCount == 0) {
                    Intent intent = new Intent(EshowActivity.this, PreviewActivity.class);
                    startActivityForResult(intent, 100);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.open_permission), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 101) {
            if (grantResults.length >= 1) {
                int wPermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED) ? 0 : 1;
                int rPermission = (grantResults[1] == PackageManager.PERMISSION_GRANTED) ? 0 : 1;
                int deniedCount = (wPermission + rPermission);
                if (deniedCount == 0) {
                    OutputSettings.getInstance().setStoragePermitted(true);
                    Intent intent = new Intent(EshowActivity.this, MediaLibraryActivity.class);
                    startActivityForResult(intent, 100);
                } else {
                    OutputSettings.getInstance().setStoragePermitted(false);
                    Toast.makeText(this, getResources().getString(R.string.open_permission), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onShareStart() {
        // Every share callback ends with resetState, so ListenerRegistry is reset on start, error,
        // message and end alike.
        ListenerRegistry.resetState();
    }

    @Override
    public void onShareError(String msg) {
        // Stops the share only if one is still running, after the error text has been shown.
        TipToastUtil.show(msg, EshowActivity.this);
        if (ShareControl.getInstance().isSharing()) {
            ShareControl.getInstance().stopShare();
        }
        ListenerRegistry.resetState();
    }

    @Override
    public void onShareMessage(String msg) {
        // An empty or null message shows no toast, but the state is still reset.
        if(!TextUtils.isEmpty(msg))
            TipToastUtil.show(msg, EshowActivity.this);
        ListenerRegistry.resetState();
    }

    @Override
    public void onShareEnd() {
        ListenerRegistry.resetState();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the whole task to the background instead of finishing the activity; returning
        // true consumes the key so the default finish never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The device info row lays out side by side in landscape and stacked in any other
        // orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            deviceInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            deviceInfoLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations from onCreate: the activity entry by class, then release.
        ListenerRegistry.removeActivity(EshowActivity.class);
        ListenerRegistry.release();
    }
}
