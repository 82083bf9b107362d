/*
 * Shows the device's videos in a GridView and opens VlcVideoActivity for the tapped one.
 * onCreateView inflates the grid, sets the click listener and asks MediaManager to load videos.
 * The callback builds a VideoAdapter holding its own copy of the list. Each cell shows the title,
 * then the duration or the file size, then the resolution, with a Glide thumbnail loaded from the
 * file path. A click sends the VideoModel alone as the "videoModel" extra.
 */
package com.example.eshowmedia.player;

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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldazo.eshowmedia.util.FormatUtil;
import com.bumptech.glide.Glide;
import com.example.eshowpro.R;
import com.medialibrary.callback.LoadCallback;
import com.medialibrary.manager.MediaManager;
import com.medialibrary.model.VideoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentVideo extends Fragment implements AdapterView.OnItemClickListener {

    private VideoAdapter adapter;
    protected GridView videoGrid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_video_file, container, false);

        videoGrid = (GridView) rootView.findViewById(R.id.video_grid);

        videoGrid.setOnItemClickListener(this);

        MediaManager.getInstance().loadVideo(new LoadCallback<List<VideoModel>>() {
            @Override
            public void onLoaded(List<VideoModel> listVideo) {
                // The grid has no adapter or cells until this runs, so item clicks cannot happen
                // before the list loads.
                adapter = new VideoAdapter(getActivity(), listVideo);
                videoGrid.setAdapter(adapter);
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
        VideoModel item = adapter.getItemAt(position);

        Intent intent = new Intent(getActivity(), VlcVideoActivity.class);
        // VlcVideoActivity reads this back with getSerializableExtra. Unlike the audio list, no
        // position is sent.
        intent.putExtra("videoModel", item);
        startActivity(intent);
    }

    private class VideoAdapter extends BaseAdapter {

        protected ArrayList<VideoModel> items = new ArrayList<>();
        protected LayoutInflater inflater;

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public VideoAdapter(Context context, List<VideoModel> list) {
            if (list != null) {
                items.addAll(list);
            }
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public VideoModel getItemAt(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the position itself.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoModel item = getItemAt(position);
            View view = convertView;

            // A recycled cell from the grid is reused; only when there is none is a new cell
            // inflated.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.fragment_video_file_item, null);
            }

            ((TextView) view.findViewById(R.id.ml_item_title)).setText(item.title);
            // A zero duration is treated as unknown, and the file size is shown instead. Otherwise
            // the audio list's formatter is reused, so 185000 ms shows as "03:05".
            String subtitle = item.duration != 0 ? FragmentAduio.formatDuration(item.duration) : FormatUtil.formatSize(item.size);
            ((TextView) view.findViewById(R.id.ml_item_subtitle)).setText(subtitle);
            // The resolution shows only when both width and height are non-zero; otherwise it is cleared.
            if (item.width * item.height != 0) {
                // The leading spaces set the resolution apart from the subtitle, for example "
                // 1920x1080".
                String ex = "    " + item.width + "x" + item.height;
                ((TextView) view.findViewById(R.id.ml_item_subtitle_ex)).setText(ex);
            } else {
                ((TextView) view.findViewById(R.id.ml_item_subtitle_ex)).setText("");
            }

            ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            // Glide loads the thumbnail from a file URI built from item.path. It shows
            // default_thumbnail while loading and error_thumbnail if the load fails.
            Glide.with(getActivity())
                    .load(Uri.fromFile(new File(item.path)))
                    .placeholder(R.mipmap.default_thumbnail)
                    .error(R.mipmap.error_thumbnail)
                    .into(thumbnail);
            return view;
        }
    }
}
