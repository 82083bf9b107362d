/*
 * Lists the device's audio tracks in a ListView and opens VlcAudioActivity for the tapped track.
 * onCreateView inflates the layout, sets the click listener and asks MediaManager to load audio.
 * The load callback builds an AudioAdapter holding its own copy of the list and attaches it. A
 * click passes the chosen MusicModel and its row position as the "musicModel" and "position"
 * extras. The static formatDuration is shared with FragmentVideo.
 */
package com.example.eshowmedia.player;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.eshowpro.R;
import com.medialibrary.callback.LoadCallback;
import com.medialibrary.manager.MediaManager;
import com.medialibrary.model.MusicModel;

import java.util.ArrayList;
import java.util.List;

public class FragmentAduio extends Fragment implements AdapterView.OnItemClickListener {

    String tag = FragmentAduio.class.getSimpleName();

    private AudioAdapter adapter;
    protected ListView audioList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_audio_file, container, false);

        audioList = (ListView) rootView.findViewById(R.id.audio_list);

        audioList.setOnItemClickListener(this);

        MediaManager.getInstance().loadAudio(new LoadCallback<List<MusicModel>>() {
            @Override
            public void onLoaded(List<MusicModel> listAudio) {
                // Until this callback runs, the list has no adapter and so no rows to click, which
                // keeps onItemClick from reaching a null adapter.
                adapter = new AudioAdapter(getActivity(), listAudio);

                audioList.setAdapter(adapter);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's own copy of the loaded list.
        MusicModel item = adapter.getItemAt(position);

        Intent intent = new Intent(getActivity(), VlcAudioActivity.class);
        // VlcAudioActivity reads this back with getSerializableExtra and casts it, so the model
        // travels as a Serializable.
        intent.putExtra("musicModel", item);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    private class AudioAdapter extends BaseAdapter {

        protected ArrayList<MusicModel> items = new ArrayList<>();
        protected LayoutInflater inflater;

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public AudioAdapter(Context context, List<MusicModel> list) {
            if (list != null) {
                items.addAll(list);
            }
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public MusicModel getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just its position, because items have no stable id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MusicModel item = getItemAt(position);
            View view = convertView;

            // A recycled row handed back by the ListView is reused; only when there is none is a
            // new row inflated.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.fragment_audio_file_item, null);
            }

            ((TextView) view.findViewById(R.id.music_title)).setText(item.getTitle());
            ((TextView) view.findViewById(R.id.music_Artist)).setText(item.getArtist());

            ((TextView) view.findViewById(R.id.music_duration)).setText(formatDuration(item.getDuration()));

            // Appends the track's albumId to the MediaStore album-art URI, for example albumId 12
            // gives .../albumart/12. Glide shows the default album image while loading and when no
            // art exists.
            Uri selectedAlbumartUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), item.albumId);
            Glide.with(getActivity())
                    .load(selectedAlbumartUri)
                    .placeholder(R.mipmap.default_music_album)
                    .error(R.mipmap.default_music_album)
                    .into((ImageView) view.findViewById(R.id.albumImage));
            return view;
        }
    }

    /**
     * Turns milliseconds into "MM:SS". Minutes are duration / 60000, and seconds come from the
     * first two digits of the leftover milliseconds once they are padded to five digits.
     */
    public static String formatDuration(long duration) {
        String sMinute = duration / 60000 + "";
        String sSecond = duration % 60000 + "";

        String minute = "";
        String second = sSecond;

        // A single-digit minute gets a leading zero. Longer values are kept whole, so 125 minutes
        // prints "125".
        if (sMinute.length() < 2) {
            minute = "0" + duration / 60000;
        } else {
            minute = duration / 60000 + "";
        }

        // The leftover is below 60000 and so has at most five digits. Left-padding it to five
        // makes the first two digits the whole seconds. For example, 5000 becomes "05000", and 0
        // becomes "00000".
        if (sSecond.length() == 4) {
            second = "0" + (duration % 60000);
        } else if (sSecond.length() == 3) {
            second = "00" + (duration % 60000);
        } else if (sSecond.length() == 2) {
            second = "000" + (duration % 60000);
        } else if (sSecond.length() == 1) {
            second = "0000" + (duration % 60000);
        }

        // Example: 185000 gives "03" and "05000", so the result is "03:05". 59999 gives "00:59",
        // because the seconds are cut off, not rounded.
        return minute + ":" + second.trim().substring(0, 2);
    }
}
