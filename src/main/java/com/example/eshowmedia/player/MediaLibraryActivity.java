/*
 * Hosts two swipeable pages, videos at position 0 and audio at position 1, with one radio button
 * for each. Clicking a radio button moves the ViewPager. Selecting a page checks the matching
 * radio button and swaps the two tab text colors, so both ways of switching end in the same state.
 * The activity registers itself with ListenerRegistry when created and passes its class to
 * finishActivity when destroyed.
 */
package com.example.eshowmedia.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.peldazo.eshowmedia.manager.ListenerRegistry;
import com.example.eshowmedia.util.StatusBarUtil;
import com.example.eshowpro.R;

public class MediaLibraryActivity extends FragmentActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private RadioButton videoRadio;
    private RadioButton audioRadio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_pager);

        // Tints the status bar with the header color to match the top of the screen.
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.head_color), 0);

        viewPager = (ViewPager) findViewById(R.id.pager);

        videoRadio = (RadioButton) findViewById(R.id.radio_video_file);
        audioRadio = (RadioButton) findViewById(R.id.radio_music_file);

        videoRadio.setOnClickListener(this);
        audioRadio.setOnClickListener(this);

        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setAdapter(pagerAdapter);

        ListenerRegistry.addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ListenerRegistry.finishActivity(MediaLibraryActivity.class);
    }

    FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

        // Holds only the most recently built page. FragmentPagerAdapter calls getItem only when
        // the fragment manager has no fragment for that position yet.
        Fragment fragment = null;

        @Override
        public Fragment getItem(int position) {
            // Position 1 is the audio list. Every other position, in practice 0, gets the video
            // grid.
            switch (position) {
                case 1:
                    fragment = new FragmentAduio();
                    break;
                default:
                    fragment = new FragmentVideo();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Two pages, matching the two radio buttons and the two cases in onPageSelected.
            return 2;
        }
    };

    ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    videoRadio.setChecked(true);
                    // The selected tab gets the tab_check color and the other gets tab_normal. The
                    // page-1 case mirrors this.
                    videoRadio.setTextColor(getResources().getColor(R.color.tab_check));
                    audioRadio.setTextColor(getResources().getColor(R.color.tab_normal));
                    break;
                case 1:
                    audioRadio.setChecked(true);
                    videoRadio.setTextColor(getResources().getColor(R.color.tab_normal));
                    audioRadio.setTextColor(getResources().getColor(R.color.tab_check));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        // setCurrentItem to a different page fires onPageSelected, which then checks the radio
        // button and updates the colors.
        if (view.getId() == R.id.radio_video_file) {
            viewPager.setCurrentItem(0);
        } else if (view.getId() == R.id.radio_music_file) {
            viewPager.setCurrentItem(1);
        }
    }
}
