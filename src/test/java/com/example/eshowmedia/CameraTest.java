/*
 * Robolectric tests of the camera screen, each starting from the state that AppTest resets. The
 * first grants the three permissions from the main screen and checks that one click saves one
 * photo, which is handed to the media scanner. The second checks that video recording waits for
 * audio permission and that Home finishes the camera screen.
 */
package com.example.eshowmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import com.example.eshowpro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Set;

/** The camera screen, with the camera view stand-in. */
public class CameraTest extends AppTest {

    private static File[] saved() {
        // Captures are looked for under the JCamera folder of external storage.
        return new File(Environment.getExternalStorageDirectory(), "JCamera").listFiles();
    }

    @Test
    public void grantedCameraSavesPhotoUnderJCameraAndHandsItToTheScanner() {
        EshowActivity screen = TestLan.mainScreen().get();
        TestLan.tap(screen, 2);
        // The result call below answers this same request code, 100.
        assertEquals(100, shadowOf(screen).getLastRequestedPermission().requestCode);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Three grants, one for each of the three requested permissions.
        screen.onRequestPermissionsResult(100, new String[3], new int[]{granted, granted, granted});
        Intent open = shadowOf(screen).getNextStartedActivity();
        // The camera screen is built from the intent that the grant started.
        PreviewActivity camera = Robolectric.buildActivity(PreviewActivity.class, open).setup().get();
        camera.findViewById(R.id.jcameraview).performClick();
        File[] photos = saved();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpg") && photos[0].length() > 0);
        // The scanner was given exactly the saved photo's path and nothing else.
        assertEquals(Set.of(photos[0].getPath()), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void recordingNeedsAudioPermissionAndHomeClosesCamera() {
        PreviewActivity camera = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        View view = camera.findViewById(R.id.jcameraview);
        view.performLongClick();
        // Without RECORD_AUDIO, the long click only shows this toast.
        assertEquals("Please allow audio recording", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        view.performLongClick();
        File[] videos = saved();
        // Only one file exists, so the first, refused attempt saved nothing.
        assertEquals(1, videos.length);
        assertEquals(Set.of(videos[0].getPath()), ShadowMediaScannerConnection.getSavedPaths());
        TestLan.pressHome();
        // Pressing Home must finish the camera activity.
        assertTrue(camera.isFinishing());
    }
}
