/*
 * Builds the main screen from a ViewPager of four fragments and binds a TabLayout to it, so each
 * tab takes its label from TITLES. While the screen is in the foreground it listens for
 * connectivity broadcasts through a ConnectivityReceiver and shows a toast when the connection is
 * lost. The receiver is made and registered in onResume and unregistered in onPause, so broadcasts
 * reach this activity only while it is resumed.
 */
package com.renvaren.mystatus.Activites;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.renvaren.mystatus.Fragment.ImagesFragment;
import com.renvaren.mystatus.Fragment.MyStatusFragment;
import com.renvaren.mystatus.Fragment.SavedFragment;
import com.renvaren.mystatus.Fragment.VideoFragment;
import com.renvaren.mystatus.R;
import com.renvaren.mystatus.Receiver.ConnectivityReceiver;

/**
 * The main screen: one tab per fragment. All pages stay alive, since the fragments refresh
 * through setUserVisibleHint and MyStatusFragment needs its view by then.
 */
public class MainActivity extends AppCompatActivity implements ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * The order here must match the cases in getItem: position 2 is both "Saved" and
     * SavedFragment. The array length also sets the page count and the offscreen limit.
     */
    private static final String[] TITLES = {"Images", "Videos", "Saved", "My Status"};
    private ConnectivityReceiver connectivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(R.string.app_name);
        ViewPager viewPager = findViewById(R.id.viewPager);
        // With four titles the limit is 3, so the three pages that are not shown are still kept
        // alongside the current one.
        viewPager.setOffscreenPageLimit(TITLES.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0 to 2 get their own fragment, and every other position falls to the
                // default. Because getCount returns 4, only position 3 actually reaches the
                // default.
                switch (position) {
                    case 0:
                        return new ImagesFragment();
                    case 1:
                        return new VideoFragment();
                    case 2:
                        return new SavedFragment();
                    default:
                        return new MyStatusFragment();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The pager asks only for positions 0 to getCount()-1, so this index stays inside
                // TITLES.
                return TITLES[position];
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // This creates one tab per page, labelled by getPageTitle, and keeps the selected tab and
        // the current page in step both ways.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is made on every resume and paired with the unregister in onPause.
        // Android always runs onResume before onPause, so the field is set whenever it is
        // unregistered.
        connectivityReceiver = new ConnectivityReceiver(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Only a lost connection shows a message; getting the connection back is silent.
        if (!isConnected) {
            Toast.makeText(this, "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }
}
