/*
 * Serves fake MediaStore video and audio tables through a content provider installed before each
 * test. It then opens the media library and checks its rows, its tabs, the two players it launches
 * and the formatting helpers behind the row text. Players are built from the intents the library
 * records as started activities. Playback is observed through Robolectric's VideoView and
 * MediaPlayer shadows, and the track is registered with the shadow media player before each test.
 * Opening the library steps real and looper time by 300 ms before any row is read.
 */
package com.example.eshowmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.example.eshowmedia.player.FragmentAduio;
import com.example.eshowmedia.player.MediaLibraryActivity;
import com.example.eshowmedia.player.VlcAudioActivity;
import com.example.eshowmedia.player.VlcVideoActivity;
import com.example.eshowpro.R;
import com.medialibrary.model.MusicModel;
import com.peldazo.eshowmedia.util.FormatUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.Map;

/** The media library and its two players, over MediaStore as the phone's media provider gives it. */
public class MediaLibraryTest extends AppTest {

    /**
     * The video path is compared with what the player's VideoView receives. The track path is the
     * data source registered with the shadow media player.
     */
    static final String VIDEO = "/sdcard/Movies/holiday.mp4";
    static final String TRACK = "/sdcard/Music/song.mp3";

    /** MediaStore's external video and audio tables. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Two rows: a normal video, and a clip with zero duration and zero size, 1572864 bytes
         * long, which covers the fallback row text.
         */
        static final List<Map<String, Object>> VIDEOS = List.of(
                Map.of("title", "Holiday", "duration", 125000L, "_size", 5000000L, "width", 1280, "height", 720, "_data", VIDEO),
                Map.of("title", "Raw clip", "duration", 0L, "_size", 1572864L, "width", 0, "height", 0, "_data", "/sdcard/raw.mp4"));
        /**
         * 185000 ms shows as 03:05, and album_id 7 matches the MusicModel built in
         * homeClosesTrackAndLibrary.
         */
        static final List<Map<String, Object>> MUSIC = List.of(
                Map.of("title", "Song", "artist", "Band", "duration", 185000L, "album_id", 7L, "_data", TRACK));

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        /**
         * Any path under /external/video/ gets the video rows and every other path gets the music
         * rows. Each requested column is filled from the row's map by name, so a column the map
         * lacks comes back as null.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : uri.getPath().startsWith("/external/video/") ? VIDEOS : MUSIC) {
                MatrixCursor.RowBuilder values = cursor.newRow();
                for (String column : projection) values.add(row.get(column));
            }
            return cursor;
        }
    }

    @Before
    public void installMedia() {
        // Registering under the authority "media" makes MediaStore's content URIs resolve to this
        // provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Asks the list's adapter for the row at position with no view to recycle, so the row shows
     * exactly the text the adapter sets for that item.
     */
    private static View row(MediaLibraryActivity library, int listId, int position) {
        AdapterView<?> list = library.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private static MediaLibraryActivity openLibrary() {
        MediaLibraryActivity library = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
        TestLan.step(300);
        return library;
    }

    @Test
    public void grantedStorageOpensLibraryOfVideosAndMusic() {
        EshowActivity screen = TestLan.mainScreen().get();
        // Position 0 asks for permissions with request code 101. Granting both entries starts the
        // library, which is then built from that same intent.
        TestLan.tap(screen, 0);
        assertEquals(101, shadowOf(screen).getLastRequestedPermission().requestCode);
        int granted = PackageManager.PERMISSION_GRANTED;
        screen.onRequestPermissionsResult(101, new String[2], new int[]{granted, granted});
        Intent open = shadowOf(screen).getNextStartedActivity();
        MediaLibraryActivity library = Robolectric.buildActivity(MediaLibraryActivity.class, open).setup().get();
        TestLan.step(300);
        // "Holiday" lasts 125000 ms, shown as 02:05, followed by its 1280x720 size.
        View video = row(library, R.id.video_grid, 0);
        assertEquals("Holiday 02:05     1280x720", text(video, R.id.ml_item_title) + " "
                + text(video, R.id.ml_item_subtitle) + " " + text(video, R.id.ml_item_subtitle_ex));
        View raw = row(library, R.id.video_grid, 1);
        // The zero-duration clip shows its size where the duration would be: 1572864 bytes as 1.5
        // MB. With width and height 0 it shows no resolution.
        assertEquals("1.5 MB", text(raw, R.id.ml_item_subtitle));
        assertEquals("", text(raw, R.id.ml_item_subtitle_ex));
        View track = row(library, R.id.audio_list, 0);
        assertEquals("Song Band 03:05", text(track, R.id.music_title) + " " + text(track, R.id.music_Artist)
                + " " + text(track, R.id.music_duration));
    }

    @Test
    public void tabsAndSwipesStayInStep() {
        MediaLibraryActivity library = openLibrary();
        ViewPager pager = library.findViewById(R.id.pager);
        RadioButton video = library.findViewById(R.id.radio_video_file);
        RadioButton music = library.findViewById(R.id.radio_music_file);
        // Clicking the music tab moves the pager to page 1. Moving the pager back to page 0 checks
        // the video tab and swaps the tab text colours, so tabs and pages follow each other in
        // both directions.
        music.performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertTrue(video.isChecked());
        assertEquals(library.getColor(R.color.tab_check), video.getCurrentTextColor());
        assertEquals(library.getColor(R.color.tab_normal), music.getCurrentTextColor());
    }

    @Test
    public void videoPlaysWithVolumeKeysAndHomeClosesItAndTheLibrary() {
        MediaLibraryActivity library = openLibrary();
        ((AdapterView<?>) library.findViewById(R.id.video_grid)).performItemClick(null, 0, 0);
        // Clicking video 0 starts the player with VIDEO, and the VideoView is already playing once
        // setup returns.
        Intent play = shadowOf(library).getNextStartedActivity();
        VlcVideoActivity player = Robolectric.buildActivity(VlcVideoActivity.class, play).setup().get();
        VideoView view = player.findViewById(R.id.video_play_view);
        assertEquals(VIDEO, shadowOf(view).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        AudioManager audio = player.getSystemService(AudioManager.class);
        // Volume starts at 5, so up gives 6 and down gives 5 back, one step per key.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = 5;
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The home key arrives as the close-system-dialogs broadcast with reason "homekey", and it
        // finishes both the player and the library.
        TestLan.pressHome();
        assertTrue(player.isFinishing());
        assertTrue(library.isFinishing());
    }

    @Before
    public void installTrack() {
        // Registers the track with the shadow media player as 185000 ms long, with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(185000, 0));
    }

    @Test
    public void trackPlaysWithTitleAndArtistAndLeavingClosesIt() {
        // The create listener keeps the MediaPlayer the player activity makes, so its state can
        // still be checked after the activity has gone.
        MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        MediaLibraryActivity library = openLibrary();
        ((AdapterView<?>) library.findViewById(R.id.audio_list)).performItemClick(null, 0, 0);
        ActivityController<VlcAudioActivity> player = Robolectric.buildActivity(VlcAudioActivity.class,
                shadowOf(library).getNextStartedActivity()).setup();
        // innerText joins the texts inside the play view, here the title and the artist.
        assertEquals("Song Band", shadowOf((ViewGroup) player.get().findViewById(R.id.music_play_view)).innerText());
        assertTrue(created[0].isPlaying());
        // Pausing and stopping the activity, as leaving it does, finishes it and releases the
        // player, which leaves the player in END.
        player.pause().stop();
        assertTrue(player.get().isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created[0]).getState());
    }

    @Test
    public void homeClosesTrackAndLibrary() {
        MediaLibraryActivity library = openLibrary();
        // Starts the audio player straight from a MusicModel extra, without going through the
        // list.
        Intent play = new Intent().putExtra("musicModel", new MusicModel("Song", "Band", 185000, 7, TRACK));
        VlcAudioActivity player = Robolectric.buildActivity(VlcAudioActivity.class, play).setup().get();
        TestLan.pressHome();
        assertTrue(player.isFinishing());
        assertTrue(library.isFinishing());
    }

    @Test
    public void durationsShowAsMinutesAndSecondsAndSizesInTheirUnit() {
        // 125000 ms is 2 min 5 s. 999 ms rounds down to 0 s. 6000000 ms is 100 min and stays in
        // the minutes field rather than becoming hours.
        assertEquals("02:05", FragmentAduio.formatDuration(125000));
        assertEquals("00:00", FragmentAduio.formatDuration(999));
        assertEquals("100:00", FragmentAduio.formatDuration(6000000));
        // Sizes use 1024-based units with one decimal above bytes: 1572864 is 1.5 × 1048576, and
        // 2147483648 is 2 × 1024³, which needs a long.
        assertEquals("512 B", FormatUtil.formatSize(512));
        assertEquals("1.5 MB", FormatUtil.formatSize(1572864));
        assertEquals("2.0 GB", FormatUtil.formatSize(2147483648L));
    }
}
